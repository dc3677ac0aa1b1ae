/*
 * Runs a load pipeline named in a config file: a data source yields documents, each is passed
 * through a chain of converters, and every result goes to a document serializer. ingest loads
 * DataIngesterConfig and merges command-line name/value pairs into the data source or serializer
 * properties. It then instantiates each implementation class by name, calls init on it, and
 * streams documents one at a time. The finally block closes the data source and each converter and
 * ends the serializer, each in its own try, so one failure does not skip the later steps. main
 * checks the arguments and exits with the result code.
 */
package com.ibm.takmi.impl.std.prenlp;

import com.ibm.takmi.prenlp.PreNLPDataSource;
import com.ibm.takmi.prenlp.PreNLPDocument;
import com.ibm.takmi.prenlp.PreNLPDocumentConverter;
import com.ibm.takmi.prenlp.PreNLPDocumentSerializer;
import com.ibm.takmi.util.MultiValueHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * データロード処理用のクラスです。
 */
public class DataIngester{
  /**
   * 戻り値 成功を表す。 {@link #ingest()}の戻り値として使用されます。
   */
  public static final int SUCCESS = 0;

  /**
   * 戻り値 引数の不備を表す。 {@link #main(String[])}の終了コードとして使用されます。
   */
  public static final int FAIL_INVALID_ARGUMENTS = 2;

  /**
   * 戻り値 ロード処理の失敗を表す。 {@link #ingest()}の戻り値として使用されます。
   */
  public static final int FAIL_IN_PROCESS = 1;

  /**
   * {@link #DataIngester(File, String[])}の第2引数 argumentsを DataSource の パラメータとして使用する場合のヘッダー
   */
  public static final String ARGUMENT_HEADER_DATA_SOURCE = "-data_source.";

  /**
   * {@link #DataIngester(File, String[])}の第2引数 argumentsを Serializerのパラメータとして使用する場合のヘッダー
   */
  public static final String ARGUMENT_HEADER_DOC_SET_SERIALIZER = "-doc_serializer.";

  private static final Logger logger = Logger.getLogger(DataIngester.class.getName(), "com.ibm.takmi.prenlp.resource.Messages");
  private File configFile;
  private String[] arguments;

  /**
   * コンストラクタ
   *
   * @param ingesterConfig ロード処理プログラムの設定ファイル
   */
  public DataIngester(File ingesterConfig){
    this(ingesterConfig, new String[0]);
  }

  /**
   * コンストラクタ
   *
   * @param ingesterConfig ロード処理プログラムの設定ファイル
   * @param arguments ロード処理プログラムの設定ファイルの DataSourceおよびSerializerに属する引数
   *                    例えば、prop name = "awr.ignore.stopword" prop value = "C:\stopwords.txt" の場合は
   *                    arguments[0] = "-data_source.awr.ignore.stopword"をした上で、 arguments[1] = "C:\stopwords.txt"をする。
   *                    Serializerのプロパティも同様に-doc_serializer.をヘッダーにし、後に続けることで設定可能。
   */
  public DataIngester(File ingesterConfig, String[] arguments){
    // A relative config path is resolved against the working directory at construction time.
    configFile = new File(ingesterConfig.getAbsolutePath());
    // Copying the array keeps later changes to the caller's array from affecting ingest.
    this.arguments = new String[arguments.length];
    System.arraycopy(arguments, 0, this.arguments, 0, this.arguments.length);
  }

  /**
   * データロード処理を行います。
   * @return 処理が正常に終了した場合は {@link #SUCCESS}。<br>
   *         失敗した場合は {@link #FAIL_IN_PROCESS}。
   */
  public int ingest(){
    PreNLPDataSource dataSource = null;
    PreNLPDocumentConverter[] converters = null;
    PreNLPDocumentSerializer serializer = null;
    int ret = SUCCESS;

    try{
      DataIngesterConfig config = DataIngesterConfig.load(this.configFile);
      MultiValueHashMap dataSourceProp = config.getDataSourceProp();
      MultiValueHashMap[] converterProps = config.getConverterProps();
      MultiValueHashMap serializerProp = config.getDocSerializerProp();

      //プログラム設定ファイルにないプロパティ値をコマンドラインのプロパティ値で補う
      int myIndex = 0;
      // Arguments are read as header/value pairs: "-data_source.awr.ignore.stopword" followed by
      // "C:\stopwords.txt" puts name "awr.ignore.stopword" into the data source properties. A
      // header with no following value throws ArrayIndexOutOfBoundsException, which the Throwable
      // catch turns into FAIL_IN_PROCESS.
      while(myIndex < this.arguments.length){
        String name = null;
        String value = null;

        if(this.arguments[myIndex].startsWith(ARGUMENT_HEADER_DATA_SOURCE)){
          name = this.arguments[myIndex].substring(ARGUMENT_HEADER_DATA_SOURCE.length());
          value = this.arguments[++myIndex];
          dataSourceProp.put(name, value);
        }else if(this.arguments[myIndex].startsWith(ARGUMENT_HEADER_DOC_SET_SERIALIZER)){
          name = this.arguments[myIndex].substring(ARGUMENT_HEADER_DOC_SET_SERIALIZER.length());
          value = this.arguments[++myIndex];
          serializerProp.put(name, value);
        }else{
          throw new Exception("argument must start with " + ARGUMENT_HEADER_DATA_SOURCE + " or "
              + ARGUMENT_HEADER_DOC_SET_SERIALIZER);
        }
        // Together with the ++myIndex above, this moves past both the name and the value.
        myIndex++;
      }

      //DataSourceの初期化
      Class cls = Class.forName(config.getDataSourceImplClassName());
      // Each configured class needs an accessible no-argument constructor and must implement the
      // expected interface; otherwise the exception ends ingest with FAIL_IN_PROCESS.
      dataSource = (PreNLPDataSource)cls.newInstance();
      dataSource.init(dataSourceProp);

      //Converterの初期化
      converters = new PreNLPDocumentConverter[converterProps.length];
      // The converter class list is indexed by the length of the property array, so the two lists
      // are read position by position.
      for(int i = 0; i < converters.length; i++){
        cls = Class.forName(config.getConverterImplClassList()[i]);
        converters[i] = (PreNLPDocumentConverter)cls.newInstance();
        converters[i].init(converterProps[i]);
      }

      //Serializerの初期化
      cls = Class.forName(config.getDocSerializerImplClassName());
      serializer = (PreNLPDocumentSerializer)cls.newInstance();
      serializer.init(serializerProp);

      System.err.println("\nProcessing start.");
      logger.log(Level.INFO, "IUSI0044I");
      PreNLPDocument[] out;

      // Progress is reported at every 1000th source document: 1000, 2000 and so on.
      final int dot_interval = 1000;
      int current = 0;
      serializer.start();
      while(dataSource.hasNext()){
        PreNLPDocument doc = dataSource.next();
        current++;

        // Each converter may return zero, one or many documents, and all of them feed the next
        // one. If the first converter splits a record into two and the second returns one for
        // each, two documents are written. An empty result stops that record, and with no
        // converters the record is written unchanged.
        PreNLPDocument[] current_docs = new PreNLPDocument[]{doc};

        // 各Converterを順に適用し、出力された全ドキュメントを次のConverterに渡す
        for(int currentCv = 0; currentCv < converters.length; currentCv++){
          List result = new ArrayList();
          for(int currentDoc = 0; currentDoc < current_docs.length; currentDoc++){
            out = converters[currentCv].convert(current_docs[currentDoc]);
            for(int i = 0; i < out.length; i++){
              result.add(out[i]);
            }
          }
          current_docs = (PreNLPDocument[])result.toArray(new PreNLPDocument[0]);
        }

        for(int currentDoc = 0; currentDoc < current_docs.length; currentDoc++){
          serializer.addDocument(current_docs[currentDoc]);
        }

        // current counts documents read from the source, not documents written.
        if(current % dot_interval == 0){
          System.err.print(".");
          logger.log(Level.INFO, "IUSI0045I", new Integer(current));
        }
      }
      System.err.println("\nProcessing completed for total " + current + " documents.");
      logger.log(Level.INFO, "IUSI0046I", new Integer(current));
    } catch(Throwable e){
      logger.log(Level.SEVERE, "IUSI0047E " + e.getMessage(), e);
      ret = FAIL_IN_PROCESS;
    } finally{
      // The serializer is ended last and whenever it was created, even if init or start failed, so
      // its end must tolerate those states.
      try{
        if(dataSource != null){
          dataSource.close();
        }
      } catch(Throwable t){
        logger.log(Level.SEVERE, "IUSI0048E " + t.getMessage(), t);
        ret = FAIL_IN_PROCESS;
      }

      if(converters != null){
        for(int i = 0; i < converters.length; i++){
          try{
            if(converters[i] != null){
              converters[i].close();
            }
          } catch(Throwable t){
            logger.log(Level.SEVERE, "IUSI0049E " + t.getMessage(), t);
            ret = FAIL_IN_PROCESS;
          }
        }
      }

      try{
        if(serializer != null){
          serializer.end();
        }
      } catch(Throwable t){
        logger.log(Level.SEVERE, "IUSI0050E " + t.getMessage(), t);
        ret = FAIL_IN_PROCESS;
      }
    }

    return ret;
  }

  /**
   * main 関数
   *
   * @param args 第1引数はロード処理プログラムの設定ファイル。以降は設定ファイルの DataSourceおよびSerializerに属する引数
   *        Example: prop name = "awr.ignore.stopword" prop value = "C:\stopwords.txt" ; args =
   *        "-data_source.awr.ignore.stopword" "C:\stopwords.txt" でプロパティを上書き また、
   *        {@link #DataIngester(File, String[])}の引数の説明を合わせて参照すること。
   */
  public static void main(String[] args){
    // With no config path the usage text is printed and the exit code is 2.
    if(args.length == 0){
      printUsage();
      System.exit(FAIL_INVALID_ARGUMENTS);
    }

    File ingesterConfig = new File(args[0]);

    if(!ingesterConfig.canRead()){
      System.err.println("File cannot read : " + ingesterConfig.getAbsolutePath());
      System.exit(FAIL_INVALID_ARGUMENTS);
    }

    // Everything after the config path is passed on as property pairs.
    String[] arguments = new String[args.length - 1];
    System.arraycopy(args, 1, arguments, 0, args.length - 1);

    DataIngester ingester = new DataIngester(ingesterConfig, arguments);
    // Starting from FAIL_IN_PROCESS means an exception escaping ingest still exits with 1.
    int result = FAIL_IN_PROCESS;
    try{
      result = ingester.ingest();
    } catch(Throwable t){
      t.printStackTrace();
    }
    if(result == SUCCESS){
      logger.log(Level.INFO, "IUSI0051I");
    }
    System.exit(result);
  }

  /**
   * コマンドラインの使用法をprintlnします。
   */
  public static void printUsage(){
    System.out.println("Usage : java " + DataIngester.class.getName() + " ingester_config.xml [parameters]");
    System.out.println("parameters depend on the settings in ingester_config.xml.");
  }
}
