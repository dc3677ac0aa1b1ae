/*
 * Holds a growable byte array plus a count of bytes written, appending at the count and growing
 * the array when it is full. Every append path grows through expandCapacity, which roughly doubles
 * the array. Reads copy out the first count bytes through toByteArray or subarray. Most public
 * methods synchronize on the instance, and append(ByteBuffer) takes a snapshot of the other buffer
 * before writing.
 */
package com.ibm.takmi.util;

/**
 * <p>
 * バイトバッファ。バイト配列に対して順にバイトを書き込みできる箇所を保持する。
 * バイト配列は書き込まれた容量に従って配列自体の容量を拡張していくことができる。　
 * </p>
 */
public class ByteBuffer{
	/**
	 * 配列初期容量。
	 **/
	private static final int DEFAULT_SIZE = 4096;
	/**
	 * バッファ(配列)。
	 **/
	private byte[] buffer;
	/**
	 * 現在書き込んである場所のひとつ次(書き込むべき場所）のバッファのインデックス。
	 **/
	private int count;

	/**
	 * 指定されたデフォルトサイズ(DEFAULT_SIZE)でのByteBufferを生成する。
	 **/
	public ByteBuffer(){
		this( DEFAULT_SIZE);
	}

	/**
	 * 指定されたサイズでByteBufferを生成する。
	 *
	 * @param size このバイトバッファの配列サイズ。
	 **/
	public ByteBuffer(int size){
		this.buffer = new byte[size];
		this.count = 0;
	}

	/**
	 *指定されたバイト配列からByteBufferを生成する。
	 * コンストラクト時にはバイト配列のサイズは１．２倍にする。
	 * @param byte_array 指定するバイト配列。
	 **/
	public ByteBuffer(byte[] byte_array){
		if (byte_array == null){
			byte_array = new byte[0];
		}
		//配列の余裕分を取っておく
		this.buffer = new byte[(int)(byte_array.length * 1.2 + 1)];
		System.arraycopy(byte_array, 0, this.buffer, 0, byte_array.length);
		this.count = byte_array.length;
	}

	/**
	 * 指定されたインデックス位置のバイトを返す。
	 * @param at  インデックス位置
	 * @return byte
	 **/
	public byte byteAt(int at){
		// Checked only against the array's capacity, not against getSize(), so positions past the
		// written data but inside the capacity return without error.
		return this.buffer[at];
	}

	/**
	 * 指定されたバイトを追加する。
	 * 配列の大きさが足りなくなった場合には拡張する。
	 *
	 * @param b 追加するバイト。
	 * @return このインスタンス
	 **/
	public synchronized ByteBuffer append(byte b){
		if (this.buffer.length == this.count){
			//サイズが足りない場合には拡張
			this.expandCapacity(this.buffer.length + 1);
		}
		this.buffer[this.count] = b;
		this.count++;
		return this;
	}

	/**
	 * バイト配列を追加する。
	 * 配列の大きさが足りなくなった場合には拡張する。
	 * @param byte_array 追加する配列。
	 * @return このインスタンス
	 **/
	public synchronized ByteBuffer append(byte[] byte_array){
		if (byte_array == null){
			return this;
		}
		int len = byte_array.length;
		int newcount = this.count+len;
		if (newcount > buffer.length){
			// The requested size wins over doubling when it is larger: appending 10 bytes to a
			// full 1-byte buffer gives capacity 11, not 4.
			this.expandCapacity(newcount);
		}
		System.arraycopy(byte_array, 0, this.buffer, this.count, len);
		this.count = newcount;
		return this;
	}

	/**
	 * 配列の一部を追加する。
	 * オフセットである配列offsetの場所から長さlenの配列が追加される。
	 * 配列の大きさが足りなくなった場合には拡張する。
	 *
	 * @param byte_array 追加するバイト配列。
	 * @param offset 配列の開始位置。
	 * @param len 追加する要素の数。
	 * @return このインスタンス
     */
	public synchronized ByteBuffer append(byte[] byte_array, int offset, int len){
		if (byte_array == null) return this;
		int newcount = this.count+len;
		if (newcount > this.buffer.length){
			this.expandCapacity(newcount);
		}
		// An invalid offset or len makes arraycopy throw after any growth, leaving count
		// unchanged.
		System.arraycopy(byte_array, offset, this.buffer, this.count, len);
		this.count = newcount;
		return this;
	}

	/**
	 * ByteBufferの内容を追加する。
	 * 配列の大きさが足りなくなった場合には拡張する。
	 * @param b 追加するByteBuffer
	 * @return このインスタンス
	 */
	public synchronized ByteBuffer append(ByteBuffer b){
		if (b == null) return this;
		// The snapshot is taken before count changes, so appending a buffer to itself doubles its
		// contents.
		return this.append(b.toByteArray());
	}

	/**
	 * 配列の容量変更が必要なときに呼ばれる。
	 * 配列の容量を変更する。
	 * @param minimumCapacity 新しい容量。
	 **/
	private void expandCapacity(int minimumCapacity) {
		// Doubles the old capacity plus one; a negative result means int overflow and is replaced
		// by Integer.MAX_VALUE. Only the first count bytes are copied, so the rest of the new
		// array is zero.
		int newCapacity = (this.buffer.length + 1)*2;
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		} else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}
		byte[] newValue = new byte[newCapacity];
		System.arraycopy(this.buffer, 0, newValue, 0, this.count);
		this.buffer = newValue;
	}

	/**
	 * 現在の配列の最大容量を返す。
	 * @return 現在の配列の最大の容量の値。
	 */
	public synchronized int getCapacity(){
		return buffer.length;
	}

	/**
	 * The number of bytes in this data.
	 */
	public synchronized int getSize(){
		return this.count;
	}

	/**
	 * 配列の不要になったサイズを切りつめる。
	 */
	public synchronized void trimToSize(){
		// Capacity becomes exactly count; a later single-byte append to a trimmed empty buffer
		// grows it to (0 + 1) * 2 = 2.
		this.buffer = this.toByteArray();
	}

	/**
	 * 配列を返す。
	 * @return 現在書き込まれている配列(長さcount)
	 **/
	public synchronized byte[] toByteArray(){
		byte[] newValue = new byte[this.count];
		System.arraycopy(this.buffer, 0, newValue, 0, this.count);
		return newValue;
	}

	/**
	 * 配列の一部を返す。
	 * offsetの場所から書き込まれている末尾までを返す。
	 * @param offset 開始位置。
	 *
	 * @return 配列の一部
	 **/
	public synchronized byte[] subarray(int offset){
		// An offset greater than count gives a negative length and NegativeArraySizeException; an
		// offset equal to count returns an empty array.
		byte[] newValue = new byte[this.count-offset];
		System.arraycopy(this.buffer, offset, newValue, 0, newValue.length);
		return newValue;
	}

	/**
	 * 動作確認用プログラム。
	 * @param args 動作確認用の文字列と、省略可能なエンコーディング。
	 *
	 * @throws Exception エンコーディングが不正な場合など。
	 */
	public static void main(String[] args) throws Exception{
		String before = args[0];
		String encoding = "UTF-8";
		if (args.length >= 2){
			encoding = args[1];
		}
		System.out.println("----- test1 -----");
		System.out.println("Encoding:[" +  encoding + "]");
		System.out.println("before=[" + before + "], length="+before.length());
		byte[] bs = before.getBytes(encoding);
		// Test 1 round-trips the argument string through bytes in the chosen encoding; args[0] is
		// required.
		ByteBuffer buf2 = new ByteBuffer(bs);
		byte[] after   = buf2.toByteArray();
		String s = new String(after, encoding);
		System.out.println("after =[" + s +  "], length="+s.length());
		System.out.println("----- test2 -----");
		// Test 2 starts with capacity 1, so the printed capacities are 1, 1 and 4, with lengths 0,
		// 1 and 2.
		ByteBuffer buf = new ByteBuffer(new byte[0]);
		byte[] b = null;
		b = buf.toByteArray();
		System.out.println("buf2.getCapacity()=" + buf.getCapacity()+"");
		System.out.println("buf2tobytes.length=" + b.length+"");
		buf.append((byte)1);
		b = buf.toByteArray();
		System.out.println("buf2.getCapacity()=" + buf.getCapacity() +"");
		System.out.println("buf2tobytes.length=" + b.length+"");
		buf.append((byte)1);
		b = buf.toByteArray();
		System.out.println("buf2.getCapacity()=" + buf.getCapacity()+"");
		System.out.println("buf2tobytes.length=" + b.length+"");
	}
}
