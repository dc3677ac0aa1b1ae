package com.ibm.takmi.impl.std.config;

/**
 * DatabaseConfiguration で使用するパラメータの定数を定義するクラスです。
 */
public class StandardDatabaseConfigurationParams {
    
    /**
     * 事前集計処理でTAEコンテキストを生成するときの、最多登場頻度単語数を設定するパラメータです。
     */
    public static final String NUMBER_OF_GROUPS = "number_of_groups";
    
    /**
     * 事前集計処理でTAEコンテキストを生成するときの、1グループ内の最大登場頻度単語数を設定するパラメータです。
     */
    public static final String NUMBER_OF_KEYWORDS_PER_GROUPS = "number_of_keywords_per_group";
    
    /**
     * テキスト解析エンジン(TAE)の設定を格納するTAE記述ファイルのパスを設定するパラメータです。
     */
    public static final String TAE_DESCRIPTOR_FILE_RELATIVE_PATH = "tae_descriptor_file_relative_path";
    
    /**
     * 文字列検索で空白やハイフンなどの記号文字の処理に関する設定を変更するためのパラメータです。
     * <p>
     * 0, 1, 2, 4, 8 のうちいずれかを指定しなければなりません。
     */
    public static final String STR_SEARCH_NOT_USE_DEFAULT_STOP_CHARS = "str_search_not_use_default_stop_chars";
    
    /**
     * 文字列検索で空白やハイフンなどの記号文字の処理に関する設定を変更するためのパラメータです。
     * <p>
     * 文字列で指定します。指定された文字はすべて単独で処理されます。
     */
    public static final String STR_SEARCH_STOP_CHARS = "str_search_stop_chars";
    
    /**
     * 文字列検索で空白やハイフンなどの記号文字の処理に関する設定を変更するためのパラメータです。
     * <p>
     * 文字列で指定します。
     * 例えば ab と指定した場合、文字 a と文字 b を区切り文字として、それらの前後の文字から bigramを作ります。
     */
    public static final String STR_SEARCH_STOP_BI_GRAMS = "str_search_stop_bi_grams";
    
    /**
     * 中国語文字列検索で空白やハイフンなどの記号文字の処理に関する設定を変更するためのパラメータです。
     * <p>
     * 0, 1, 2, 4, 8 のうちいずれかを指定しなければなりません。
     */
    public static final String KEY_STR_SEARCH_NOT_USE_DEFAULT_STOP_CHARS = "key_str_search_not_use_default_stop_chars";
    
    /**
     * 中国語文字列検索で空白やハイフンなどの記号文字の処理に関する設定を変更するためのパラメータです。
     * <p>
     * 文字列で指定します。指定された文字はすべて単独で処理されます。
     */
    public static final String KEY_STR_SEARCH_STOP_CHARS = "key_str_search_stop_chars";
    
    /**
     * 中国語文字列検索で空白やハイフンなどの記号文字の処理に関する設定を変更するためのパラメータです。
     * <p>
     * 文字列で指定します。
     * 例えば ab と指定した場合、文字 a と文字 b を区切り文字として、それらの前後の文字から bigramを作ります。
     */
    public static final String KEY_STR_SEARCH_STOP_BI_GRAMS = "key_str_search_stop_bi_grams";
    
    /**
     * 文書カテゴライズ機能を動作させない（辞書を登録する）ようにする設定をするためのパラメータです。
     * <p>
     * 0 : 文書カテゴライズ機能を動作させる（辞書を登録しない）<br>
     * 0以外 : 文書カテゴライズ機能を動作させない（辞書を登録する）
     */
    public static final String TEXT_ENTRY_NOT_INCLUDE_DOCUMENT_CATEGORIZATION = "text_entry_not_include_document_categorization";

}
