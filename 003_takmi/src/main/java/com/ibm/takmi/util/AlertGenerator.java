/*
 * Scores each observed count against a prediction scaled from a reference frequency series. The
 * constructor stores a decayed running sum of the reference series. Each putValue call keeps a
 * matching decayed sum of observed values and predicts the next value as the ratio of the two sums
 * times the next reference entry, with the square root of that prediction as the deviation. Values
 * must arrive in reference order, one per position, and reset rewinds to the first position.
 */
package com.ibm.takmi.util;

/**
 * <p>ステータス値の系列から、全体の頻度指標をもとにした統計量を使って
 * アラート値を算出するユーティリティクラス。
 * </p>
 **/
public class AlertGenerator{
	/**
	 * ステータス値の期待値の推定を行うための指標情報（一般的な期待値推定の情報）
	 **/
	private final int[] globalFreqs;
	/**
	 * ステータス値の期待値の推定を行うための指標情報(globalFreqsを累積加算したもの)
	 **/
	private final float[] accumulatedGlobalFreqs;
	/**
	 * 累積加算の際に直前の値を割り引くための割引定数
	 * 指標の更新を反映しやすくするための割引
	 **/
	private final float decayingFactor;

	/**
	 * Fallback mean used when the stored expectation or deviation is zero; its square root serves
	 * as the deviation, so a value of 3 scores (3 - 0.5) / 0.707, about 3.54.
	 */
	private static final float NO_FREQ_AVG = 0.5f;

	/**
	 * decayingFactorの推奨値
	 **/
	public static final float RECOMMENDED_DECAYING_FACTOR = 0.85f;

	/**
	 * 次に投げ込まれるステータス値のインデックス
	 **/
	private int index;

	/**
	 * 現在までに投げ込まれたステータス値の累積加算結果
	 **/
	private float accumulatedFreq;

	/**
	 * ステータス値の期待値の推定値
	 **/
	private float expectation;

	/**
	 *　ステータス値の標準偏差の推定値
	 **/
	private float standardDeviation;

	/**
	 * コンストラクタ
	 * @param globalFreqs ステータス値の頻度の指標
	 * @param decayingFactor 頻度の指標を累積加算した割合を統計にもち込むための定数
	 **/
	public AlertGenerator(int[] globalFreqs, float decayingFactor){
		this.globalFreqs = globalFreqs;
		this.decayingFactor = decayingFactor;
		float[] accumulatedGlobalFreqs = new float[this.globalFreqs.length];
		float lastElement = 0;
		for (int i = 0; i < this.globalFreqs.length; i++){
			// Each entry decays the previous sum before adding, so with factor 0.85 and
			// frequencies 100, 120, 50 the sums are 100, 205 and 224.25.
			accumulatedGlobalFreqs[i] = lastElement * this.decayingFactor + this.globalFreqs[i];
			lastElement = accumulatedGlobalFreqs[i];
		}
		this.accumulatedGlobalFreqs = accumulatedGlobalFreqs;
		this.reset();
	}

	/**
	 * ステータス生成器の状態をリセットする。
	 * 現在のインデックス、ステータスの累積値、期待値、標準偏差をリセットする。
	 **/
	public void reset(){
		this.index = 0;
		this.accumulatedFreq = 0;
		this.expectation = 0;
		this.standardDeviation = 0;
	}

	/**
	 * ステータス値をセットし、アラート値を得る。
	 * @param value ステータス値
	 * @return アラート値
	 **/
	public float putValue(int value){
		float alert = 0;
		if (this.index >= 4){
			//ステータス値が4個以上蓄積された後に初めてアラート値を算出しはじめる
			//アラート値は値を期待値と、期待値から求まる標準偏差で標準化した値
			if (this.expectation != 0 && this.standardDeviation != 0){
				alert = (float)((value - this.expectation) / this.standardDeviation);
			} else {
				alert = (float)((value - NO_FREQ_AVG) / Math.sqrt(NO_FREQ_AVG));
			}
		}
		// Once every reference position has been consumed, calls return 0 and leave the state
		// unchanged, dropping any alert just computed.
		if (this.index >= this.globalFreqs.length){
			return 0;
		}
		this.accumulatedFreq = this.accumulatedFreq * this.decayingFactor + value;
		// When this position's reference sum is zero the index still advances, but the alert is
		// dropped and the previous expectation is kept.
		if (this.accumulatedGlobalFreqs[this.index] == 0){
			this.index++;
			//accumulatedGlobalFreqs[index]が0だとゼロ除算がおきるので0ならばreturn
			return 0;
		}
		float nextFreq;
		if ((this.index + 1) < this.globalFreqs.length){
			//最後のインデックスを参照しようとしたときにArrayIndexOutOfBoundでぬけちゃうので終了直前のときには0を代入
			nextFreq = this.globalFreqs[this.index + 1];
		} else {
			nextFreq = 0;
		}
		// Prediction for the next value: in the demo the first value 12 gives 12 * 120 / 100 =
		// 14.4, with deviation about 3.79. At the last position nextFreq is 0, so the prediction
		// becomes 0.
		this.expectation = (this.accumulatedFreq * nextFreq) / this.accumulatedGlobalFreqs[this.index];
		this.standardDeviation = (float)Math.sqrt(this.expectation);
		this.index++;
		return alert;
	}

	/**
	 * 動作確認用のプログラム。
	 * 値の頻度の指標とその頻度からの値のアラートを表記する。
	 * @param args 使用しない
	 **/
	public static void main(String[] args){
		int[] globalFreqs = {100, 120, 50, 110, 100, 50, 100, 110, 100, 120};
		int[] freqs = {12, 9, 5, 10, 11, 6, 10, 28, 35, 32};
		float decayingFactor = RECOMMENDED_DECAYING_FACTOR;
		AlertGenerator generator = new AlertGenerator(globalFreqs, decayingFactor);
		for (int i = 0; i < freqs.length; i++){
			float alert = generator.putValue(freqs[i]);
			System.err.println(
				BatchUtil.form("GLOBAL_FREQ=" + globalFreqs[i], 20) +
				BatchUtil.form("FREQ=" + freqs[i], 20) +
				BatchUtil.form("ALERT=" + alert, 20)
			);
		}
	}
}
