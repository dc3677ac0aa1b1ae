/*
 * Trains categorization models from annotated documents and then saves them or turns them into a
 * categorizer. `build` runs in two passes over the same annotation list. Each annotated document
 * is parsed into a reused JCas, and its category-trigger positions are added as features to a
 * shared feature set. The parsed documents are then turned into per-category examples, and a
 * two-label model is trained for each learnable category. `write` and `createCategorizer` read the
 * resulting category-to-model map, so they must follow `build`. The three configuration setters
 * must be called before `build`, because regularizer parameters, and the search engine when
 * triggers are given, are read from them.
 */
package com.ibm.takmi.ie.categorizer;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.ie.categorizer.feature.FeatureSetImpl;
import com.ibm.takmi.ie.categorizer.feature.FeatureUtils;
import com.ibm.takmi.ie.categorizer.feature.FeatureWriter;
import com.ibm.takmi.ie.categorizer.feature.Range;
import com.ibm.takmi.ie.categorizer.feature.RegularizerFactory;
import com.ibm.takmi.ie.config.DatabaseConfigurationDoCat;
import com.ibm.takmi.ie.config.GlobalConfigurationDoCat;
import com.ibm.takmi.ie.model.AnnotationTypes;
import com.ibm.takmi.ie.model.DocumentAnnotation;
import com.ibm.takmi.ie.model.DocumentCategoryOption;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.ie.model.io.DocumentAnnotationWriter;
import com.ibm.takmi.impl.std.ml.io.ModelWriter;
import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.maxent.Learner;
import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.maxent.Predictor;
import com.ibm.takmi.nlp.categorizer.Categorizer;
import com.ibm.takmi.nlp.categorizer.feature.AbstractFeature;
import com.ibm.takmi.nlp.categorizer.feature.CategoryIdFeatureVectorIdPair;
import com.ibm.takmi.nlp.categorizer.feature.ExampleGenerator;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngine;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngineFactory;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntIntHashTable;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * This class build models for categorization. It generates feature vectors from
 * annotated documents and builds models based on them for
 * categorization.
 */
public class ModelBuilder {
	
	/**
	 * Logs message keys from the named resource bundle rather than literal text, so each key must
	 * exist in that bundle.
	 */
	private static final Logger logger = Logger.getLogger(ModelBuilder.class.getName(),
		"com.ibm.takmi.docat.resource.Messages");

	/**
	 * Model files are named by category id plus this suffix; for example, category 12 is saved as
	 * "12.model".
	 */
	public static final String MODEL_FILE_SUFFIX = ".model";

	/**
	 * Feature files use the same naming; for example, category 12 is saved as "12.feature.xml".
	 */
	public static final String FEATURE_FILE_SUFFIX = ".feature.xml";

	/** AnalysisEngine of TAKMI to parse document */
	private AnalysisEngine parserTAE = null;

	/**
	 * Stays null until `learn` runs; `createCategorizer` relies on that null to detect a missing
	 * `build`.
	 */
	private IntKeyHashTable categoryIdToModelMap = null;

	/**
	 * One feature set is filled during feature generation, then read by the example generator and
	 * the regularizer factory, and finally handed to the categorizer.
	 */
	private final FeatureSetImpl featureSet;

	/**
	 * Stays null unless `build` receives a non-empty trigger array.
	 */
	private OnlineSearchEngine onlineSearchEngine;
	
	private final CategoryTree categoryTree;

	/**
	 * `getParamValue` dereferences these two configurations, so both must be set before `build`.
	 */
	private DatabaseConfigurationDoCat dbConfigDoCat = null;
	private GlobalConfigurationDoCat glConfigDoCat = null;
	private DatabaseConfiguration dbConfig = null;
	
	/**
	 * Each per-category model is built with two labels.
	 */
	static private final int LABEL_SIZE = 2;
	
	/**
	 * Used when no `bias_scale` value is configured or the configured value does not parse.
	 */
	static private final double DEFAULT_BIAS_SCALE = 1.0;

	/**
	 * Used when no `skewness_scale` value is configured or the configured value does not parse.
	 */
	static private final double DEFAULT_SKEWNESS_SCALE = 0.0;
	
	/* (non-Javadoc)
	 * 
	 * The AnalysisEngine of main sequence conducts parsing phase.
	 * 
	 */
	public ModelBuilder(final AnalysisEngine parserTAE, final CategoryTree categoryTree) {
		// Only stored here; the engine is first used in `build` to create and fill JCas instances.
		this.parserTAE = parserTAE;
		this.featureSet = new FeatureSetImpl(categoryTree);
		this.categoryTree = categoryTree;
	}

	/* (non-Javadoc)
	 * 
	 * This method generate whole feature vectors from annotations and
	 * build models for each document categories.
	 * 
	 * You can call #createCategorizer afterwards to get a categorizer.
	 */
	public void build(final List annotations) throws ResourceInitializationException, AnalysisEngineProcessException, InternalMilneException, MilneException {
		// A null trigger array skips search-engine creation, so the builder learns from
		// annotations alone.
		this.build(annotations, (SearchConditionTrigger[]) null);
	}
	
	/**
	 * Generates feature vectors from annotations and builds models.
	 * 
	 * @param sctTriggers Array of OnlineSearchEngine triggers.
	 */
	public void build(final List annotations, final SearchConditionTrigger[] sctTriggers) throws ResourceInitializationException, AnalysisEngineProcessException, InternalMilneException, MilneException {
// create online search engine
		if (sctTriggers != null && sctTriggers.length > 0) {
			// The engine is created from `dbConfig`, so `setDbConfig` must have been called before
			// a call that passes triggers.
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "IUSC0115I", new Integer(sctTriggers.length));
			}
			onlineSearchEngine = OnlineSearchEngineFactory.create(dbConfig, categoryTree, sctTriggers);
			// The engine's per-category vector-size map is handed to the feature set before any
			// features are added.
			featureSet.setCategoryIdToFeatureVectorIdSizeMap(onlineSearchEngine.getCategoryIdToFeatureVectorIdSizeMap());
		}
		// Feature generation must finish first, because the example generator built in `learn`
		// reads the completed feature set.
		featureGenerationFromAnnotation(annotations);
		learn(annotations);
	}
	
// generate example and learn
	private void learn(final List annotations) throws ResourceInitializationException, AnalysisEngineProcessException, MilneException {
		// Generates examples from parsed documents using the finished feature set and the optional
		// search engine.
		final ExampleGenerator generator = new ExampleGenerator(featureSet, onlineSearchEngine);
		// Maps each category id to a list that gathers that category's examples across all
		// documents.
		final IntKeyHashTable categoryIdToExample = new IntKeyHashTable();
		// A single JCas is reused for every document; `getJCas` resets it before each parse.
		final JCas cas = parserTAE.newJCas();
		for (int i = 0; i < annotations.size(); i++) {
			DocumentAnnotation annotation = (DocumentAnnotation) annotations.get(i);
			if (annotation.isAnnotated()) {
				getJCas(cas, annotation);
				// Returns, for this one document, a table from category id to one Example, built
				// from the document's positive and negative category ids.
				IntKeyHashTable categoryIdToExampleTemp = generator.generate(cas, annotation.getDocumentCategoryIds(), annotation.getDocumentNotCategoryIds());
				int[] tempKey = categoryIdToExampleTemp.keys();
				// Merges per-document results, so each category's list grows by one example for
				// every document whose table has that key.
				for (int k = 0; k < tempKey.length; k ++) {
					List examples = (List) categoryIdToExample.get(tempKey[k]);
					if (examples == null) {
						examples = new ArrayList();
						categoryIdToExample.put(tempKey[k], examples);
					}
					examples.add((Example) categoryIdToExampleTemp.get(tempKey[k]));
				}
			}
		}
		// Categories to train are those with examples plus any categories the search engine
		// applies to.
		final int[] categoryIds = this.getLearnableCategoryIds(categoryIdToExample);
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "IUSC0116I", new Integer(categoryIds.length));
		}
		IntIntHashTable categoryIdToFeatureVectorIdSizeMap = featureSet.getCategoryIdToFeatureVectorIdSizeMap();
		categoryIdToModelMap = new IntKeyHashTable();
		RegularizerFactory factory = new RegularizerFactory(featureSet, onlineSearchEngine);
		// factory for regularizer
		this.setConfigParameter(factory);
		// Trains one model per learnable category and records it in `categoryIdToModelMap`.
		for (int i = 0; i < categoryIds.length; i++) {
			// Is null for a category that only the search engine contributed, since no document
			// produced an example for it.
			final List exampleList = (List) categoryIdToExample.get(categoryIds[i]);
			// for incremental categorization
			if (exampleList != null && exampleList.size() < 1
				&& !onlineSearchEngine.isApplicableCategory(categoryIds[i])) {
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0117I", new Integer(categoryIds[i]));
				}
				continue;
			}
			final Example[] examples;
			// A category reached only through the search engine is trained on an empty example
			// array.
			if (exampleList == null) {
				examples = new Example[0];
			} else {
				examples = (Example[]) exampleList.toArray(new Example[exampleList.size()]);
			}
			// The model's feature dimension is this category's vector-id size from the feature
			// set's map.
			ModelImpl model = new ModelImpl(
					categoryIdToFeatureVectorIdSizeMap.get(categoryIds[i]), LABEL_SIZE);
			// The factory must receive the model and the examples before `createRegularizer`,
			// which builds the regularizer for this category from them.
			factory.setModel(model);
			factory.setSigma(examples);
			Learner learner = new Learner(factory.createRegularizer(categoryIds[i]));
			learner.setModel(model);
			// The trained model replaces any earlier one stored under the same category id.
			final ModelImpl trainedModel = learner.learn(examples);
			categoryIdToModelMap.put(categoryIds[i], trainedModel);
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, "IUSC0118I", new Integer(categoryIds[i]));
			}
		}
	}
// get array of category ids which need learning
	private int[] getLearnableCategoryIds(final IntKeyHashTable
	categoryIdToExample) {
		// Starts with the categories that received examples.
		int[] categoryIds = categoryIdToExample.keys();
		if (onlineSearchEngine != null) {
			final int[] applicableCategoryIds = onlineSearchEngine.
			getApplicableCategoryIds();
			// When the engine reports applicable ids, they are merged with the example ids in a
			// set, which removes duplicates. For example, example ids {3,5} and engine ids {5,7}
			// yield {3,5,7}, in the set's own order.
			if (applicableCategoryIds.length > 0) {
				final IntHashSet ids = new IntHashSet();
				for (int i = 0; i < applicableCategoryIds.length; i++) {
					ids.add(applicableCategoryIds[i]);
				}
				for (int i = 0; i < categoryIds.length; i++) {
					ids.add(categoryIds[i]);
				}
				categoryIds = ids.values();
			}
		}
		return categoryIds;
	}
	

	/* (non-Javadoc)
	 * 
	 * This method writes feature vector files, model files and annotation
	 * files to specified directory. Files of the given categories that were
	 * not generated are deleted.
	 * 
	 * You must call #build() before you call this method.
	 * 
	 */
	public void write(final File dirToWrite, final List annotations, final int[] allCategoryIds) throws InternalMilneException, IOException {
		// Checks that the directory can be read and written before any file is touched.
		FileUtil.validateDirectoryForRW(dirToWrite);
		final AbstractFeature[] features = featureSet.getFeatures();
		IntIntHashTable categoryIdToFeatureVectorIdSizeMap = featureSet.getCategoryIdToFeatureVectorIdSizeMap();
		// Model and annotation files are written only for categories that got a trained model.
		final int[] categoryIds = categoryIdToModelMap.keys();
		for (int i = 0; i < categoryIds.length; i++) {
			String categoryPath = categoryTree.getCategoryPath(categoryIds[i]);
			writeModel(dirToWrite, categoryIds[i]);
			writeAnnotation(dirToWrite, annotations, categoryIds[i], categoryPath);
		}
		// Feature files are written for categories that appear in at least one feature's id pairs,
		// which can differ from the set of modelled categories.
		IntHashSet idSet = getFeatureGeneratedCategorySet(features);
		int[] generatedCategoryIds = idSet.values();
		for (int i = 0; i < generatedCategoryIds.length; i++) {
			String categoryPath = categoryTree.getCategoryPath(generatedCategoryIds[i]);
			writeFeature(dirToWrite, features,
			categoryIdToFeatureVectorIdSizeMap, generatedCategoryIds[i], categoryPath);
		}
		// Cleans up for every category the caller lists. A feature file is removed when the
		// category has no feature. Model and annotation files are removed when the category has no
		// model.
		for (int i = 0; i < allCategoryIds.length; i++) {
			if (!idSet.contains(allCategoryIds[i])) {
// remove feature file
				removeFeature(dirToWrite, allCategoryIds[i]);
			}
			if (!categoryIdToModelMap.containsKey(allCategoryIds[i])) {
				String categoryPath = categoryTree.getCategoryPath(allCategoryIds[i]);
// remove model file and annotation file
				removeModel(dirToWrite, allCategoryIds[i]);
				// Despite its name, this can still write the annotation file when some annotation
				// references the category; it shares that check with `writeAnnotation`.
				removeAnnotation(dirToWrite, annotations, allCategoryIds[i], categoryPath);
			}
		}
	}

	/**
	 * Collects the category ids referenced by every feature's category-to-vector-id pairs.
	 */
	private IntHashSet getFeatureGeneratedCategorySet(final AbstractFeature[]
	features) {
		final IntHashSet idSet = new IntHashSet();
		for (int i = 0; i < features.length; i++) {
			final CategoryIdFeatureVectorIdPair[] idPairs = features[i].
			getCategoryIdFeatureVectorIdPairList();
			for (int k = 0; k < idPairs.length; k++) {
				idSet.add(idPairs[k].getCategoryId());
			}
		}
		return idSet;
	}

	/**
	 * A delete failure is logged as a warning and not rethrown, so one stale file does not stop
	 * the rest of `write`.
	 */
	private void removeFeature(final File dirToWrite, final int categoryId)
	throws InternalMilneException {
		final File file = new File(dirToWrite, categoryId +
		FEATURE_FILE_SUFFIX);
		if (file.exists()) {
			try {
				FileUtil.deleteFile(file);
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0119I", file.getAbsolutePath());
				}
			} catch (InternalMilneException e) {
				logger.log(Level.WARNING, "IUSC0120W", file.getAbsolutePath());
			}
		}
	}

	/**
	 * Like `removeFeature`, a failed delete is only logged, here at INFO level.
	 */
	private void removeModel(final File dirToWrite, final int categoryId)
	throws InternalMilneException {
		final File file = new File(dirToWrite, categoryId + MODEL_FILE_SUFFIX);
		if (file.exists()) {
			try {
				FileUtil.deleteFile(file);
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0121I", file.getAbsolutePath());
				}
			} catch (InternalMilneException e) {
				logger.log(Level.INFO, "IUSC0122I", file.getAbsolutePath());
			}
		}
	}

	/**
	 * A document matters for a category if the category is among its positive or negative ids, or
	 * if any of its labeled positions is a category trigger carrying that category as a label.
	 */
	private boolean doesNeedToSave(final DocumentAnnotation annotation, final int categoryId) {
		if (annotation.containsDocumentCategoryId(categoryId) ||
			annotation.containsDocumentNotCategoryId(categoryId)) {
			return true;
		}
		final List positionsList = annotation.getLabeledPositionsList();
		if (positionsList == null || positionsList.size() < 1) {
			return false;
		}
		for (int i = 0; positionsList != null && i < positionsList.size(); i++)
		{
			if (doesNeedToSave((LabeledPositions) positionsList.get(i), categoryId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The label collection is searched with a boxed Integer, so the match is by value. Only
	 * positions of the category-trigger type count.
	 */
	private boolean doesNeedToSave(final LabeledPositions lPositions, final int categoryId) {
		if (lPositions != null &&
			lPositions.getAnnotationType() == AnnotationTypes.
			DOCUMENT_CATEGORY_TRIGGER &&
			lPositions.getLabels() != null && lPositions.getLabels().contains(new
			Integer(categoryId))) {
			return true;
		}
		return false;
	}

	private void writeFeature(final File dirToWrite, final AbstractFeature[]
	features, final IntIntHashTable categoryIdToFeatureVectorIdSizeMap,
		final int categoryId, final String categoryPath) throws
	InternalMilneException {
		// The feature count written is this category's vector-id size taken from the feature set's
		// map.
		final File file = new File(dirToWrite, categoryId +
		FEATURE_FILE_SUFFIX);
		final FeatureWriter writer = new FeatureWriter(
		file,
		categoryId,
		categoryPath
		);
		writer.write(features, categoryIdToFeatureVectorIdSizeMap.get(categoryId));
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "IUSC0123I", file.getAbsolutePath());
		}
	}

	private void writeModel(final File dirToWrite, final int categoryId) throws InternalMilneException {
		// Only called for ids taken from the model map, so the model fetched here is present.
		final ModelImpl model = (ModelImpl) categoryIdToModelMap.get(categoryId);
		final File file = new File(dirToWrite, categoryId + MODEL_FILE_SUFFIX);
		ModelWriter writer = null;
		// Opening or writing failures become InternalMilneException with the file path. The writer
		// is closed in `finally` whether or not the write succeeded.
		try {
			writer = new ModelWriter(new FileWriter(file));
			writer.write(model);
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "IUSC0124I", file.getAbsolutePath());
			}
		} catch (IOException e) {
			throw new InternalMilneException("Failed to write model file: " +
				file.getAbsolutePath(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					throw new InternalMilneException("Failed to close model file: " +
						file.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Writes, deletes or leaves alone the category's annotation file, depending on whether any
	 * document still references the category.
	 */
	private void writeAnnotation(final File dirToWrite, final List annotations,
		final int categoryId, final String categoryPath) throws
	InternalMilneException {
		final File docAnnotFile = new File(dirToWrite, categoryId +
		".annotation.xml");
		boolean needSave = false;
		// The loop scans the whole list without stopping early; any single match is enough to save
		// the file.
		for (int i = 0; i < annotations.size(); i++) {
			if (doesNeedToSave((DocumentAnnotation) annotations.get(i), categoryId)) {
				needSave = true;
			}
		}
		// With no referencing document, an existing file is deleted, and a delete failure is only
		// logged. With no file, nothing happens.
		if (!needSave && docAnnotFile.exists()) {
// delete file
			try {
				FileUtil.deleteFile(docAnnotFile);
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0125I",
					docAnnotFile.getAbsolutePath());
				}
			} catch (InternalMilneException e) {
				logger.log(Level.WARNING, "IUSC0126W",
				docAnnotFile.getAbsolutePath());
			}
		} else if (needSave) {
// write annotation
			this.writeAnnotationWithoutCheck(docAnnotFile, annotations, categoryId, categoryPath);
		}
	}

	private void writeAnnotationWithoutCheck(final File file, final List
	annotations, final int categoryId, final String categoryPath) throws
	InternalMilneException {
		// The whole annotation list is passed to the writer, together with the category id, its
		// path and the category-trigger type.
		DocumentAnnotationWriter writer = new DocumentAnnotationWriter(file,
		categoryId, categoryPath, AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER);
		writer.write(annotations);
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "IUSC0127I", file.getAbsolutePath());
		}
	}

	/**
	 * Follows the same decision as `writeAnnotation`, differing only in the message keys it logs.
	 */
	private void removeAnnotation(final File dirToWrite, final List
	annotations, final int categoryId, final String categoryPath) throws
	InternalMilneException {
		final File docAnnotFile = new File(dirToWrite, categoryId +
		".annotation.xml");
		boolean needSave = false;
		for (int i = 0; i < annotations.size(); i++) {
			if (doesNeedToSave((DocumentAnnotation) annotations.get(i), categoryId)) {
				needSave = true;
			}
		}
		if (!needSave && docAnnotFile.exists()) {
// delete file
			try {
				FileUtil.deleteFile(docAnnotFile);
				if (logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, "IUSC0128I",
					docAnnotFile.getAbsolutePath());
				}
			} catch (InternalMilneException e) {
				logger.log(Level.WARNING, "IUSC0129W",
				docAnnotFile.getAbsolutePath());
			}
		} else if (needSave) {
// write annotation
			this.writeAnnotationWithoutCheck(docAnnotFile, annotations, categoryId, categoryPath);
		}
	}

	/* (non-Javadoc)
	 * 
	 * This method creates a Categorizer instance for categorization.
	 * 
	 * You MUST call #build before you call this method.
	 * 
	 */
	public Categorizer createCategorizer() {
		// A null map means `learn` never ran, so this is reported as a runtime error rather than
		// returning an empty categorizer.
		if (categoryIdToModelMap == null) {
			String incidentKey = "Call #learn() before createCategorizer()";
			logger.log(Level.SEVERE, "IUSC0130E", incidentKey);
			throw new RuntimeException(incidentKey);
		}
		final int[] categoryIds = categoryIdToModelMap.keys();
		final IntKeyHashTable categoryIdToPredictor = new IntKeyHashTable();
		for (int i = 0; i < categoryIds.length; i++) {
			ModelImpl model = (ModelImpl) categoryIdToModelMap.get(categoryIds[i]);
			// Each trained model is wrapped in its own Predictor under the same category id.
			categoryIdToPredictor.put(categoryIds[i], new Predictor(model));
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "IUSC0131I", new Integer(categoryIds[i]));
			}
		}
		final Categorizer categorizer = new Categorizer(featureSet, categoryIdToPredictor);
		// The search engine may be null when `build` got no triggers.
		categorizer.setSearchEngine(onlineSearchEngine);
		return categorizer;
	}


// Resets the JCas and runs the parser on the document text.

	private JCas getJCas(final JCas cas, final DocumentAnnotation annotation) throws
	ResourceInitializationException, AnalysisEngineProcessException {
		// Resetting clears the previous document's text and annotations, which allows one JCas to
		// be reused across the loop.
		cas.reset();
		cas.setDocumentText(annotation.getDocument().getInput());
		parserTAE.process(cas);
		return cas;
	}


	private void featureGenerationFromAnnotation(final List annotations) throws
	ResourceInitializationException, AnalysisEngineProcessException,
	InternalMilneException {
		// Uses its own JCas, separate from the one created later in `learn`, so each document is
		// parsed once per pass.
		final JCas cas = parserTAE.newJCas();
// read annotation and generate feature on memory
		for (int i = 0; i < annotations.size(); i++) {
			DocumentAnnotation annotation = (DocumentAnnotation) annotations.get(i);
			if (annotation.isAnnotated()) {
				getJCas(cas, annotation);
				// catListOfAnnotation is list of labeled positions for both RC. and EX.
				List catListOfAnnotation = annotation.getLabeledPositionsList();
				for (int j = 0; j < catListOfAnnotation.size(); j++){
					LabeledPositions labledPositionAnnotation = (LabeledPositions) catListOfAnnotation.get(j);
					// Dispatches on annotation type. Category triggers become features, extraction
					// entities are ignored, and any other type is logged as a warning.
					if (labledPositionAnnotation.getAnnotationType() == AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER){
						addCategorizationTrigger(labledPositionAnnotation, cas);
					} else if (labledPositionAnnotation.getAnnotationType() == AnnotationTypes.INFORMATION_EXTRACTION_ENTITY){
						addExtractionEntity(labledPositionAnnotation, cas);
					} else {
						if (logger.isLoggable(Level.WARNING)){
						logger.log(Level.WARNING, "IUSC0132W", labledPositionAnnotation.getAnnotationType());
					}}
				}
			}
		}
	}

	private void addCategorizationTrigger(final LabeledPositions lPositions,
		final JCas cas) throws InternalMilneException {
		// Splits the trigger's token indexes into ranges that each lie within a single sentence,
		// then adds features for every range.
		final Range[] ranges = FeatureUtils.getIntraSentenceRanges(lPositions.getIndexes(), cas);
		for (int i = 0; i < ranges.length; i++) {
			this.addFeature(ranges[i], lPositions, cas);
		}
	}

	private void addFeature(final Range range, final LabeledPositions lPositions, final JCas cas) throws
	InternalMilneException {
		final int[] indexes = lPositions.getIndexes();
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "IUSC0133I", FeatureUtils.getRangeString(range, indexes, cas));
		}
		// Assumes every category-trigger position carries a DocumentCategoryOption.
		final DocumentCategoryOption option = (DocumentCategoryOption)
			lPositions.getOption();
			// The string and lex checks are independent, so one range can add both kinds of
			// feature, or neither.
			if (option.isStringTrigger()) {
				featureSet.addStringFeature(range, lPositions, cas);
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IUSC0134I", FeatureUtils.getRangeString(range, indexes, cas));
				}
			}
			if (option.isLexTrigger()) {
				featureSet.addLexFeature(range, lPositions, cas);
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IUSC0135I", FeatureUtils.getRangeString(range, indexes, cas));
				}
			}
	}
	
	/**
	 * Intentionally does nothing, so extraction-entity positions add no features.
	 */
	private void addExtractionEntity(final LabeledPositions lPositions,
		final JCas cas) { // information extraction entities are ignored
		
	}



	/**
	 * Reads `bias_scale` and `skewness_scale` from configuration and passes them to the factory.
	 */
	private void setConfigParameter(final RegularizerFactory factory) { 
		String tempParamValue = null;
		
		double bias_scale = DEFAULT_BIAS_SCALE;
		tempParamValue = getParamValue("bias_scale");
			// A value that does not parse is logged and the default is kept; for example, "abc"
			// leaves `bias_scale` at 1.0.
			if (tempParamValue != null){
				try {
				bias_scale = Double.parseDouble(tempParamValue);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "IUSC0136W", 
					new Object[]{"bias_scale", tempParamValue});
			}}
			// A negative bias is only warned about and is still used; for example, "-0.5" is
			// passed to the factory as -0.5.
			if (bias_scale < 0) {
				logger.log(Level.WARNING, "IUSC0137W", 
					new Object[]{"bias_scale", tempParamValue});
			}
		
		double skewness_scale = DEFAULT_SKEWNESS_SCALE;
		tempParamValue = getParamValue("skewness_scale");
			if (tempParamValue != null){
				try {
				skewness_scale = Double.parseDouble(tempParamValue);
				} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "IUSC0138W", 
					new Object[]{"skewness_scale", tempParamValue});
			}}
			// Values outside [-1, 1] are warned about but still applied; for example, "2.5" is
			// passed to the factory as 2.5.
			if (skewness_scale < -1 || 1 < skewness_scale) {
				logger.log(Level.WARNING, "IUSC0139W", 
					new Object[]{"skewness_scale", tempParamValue});
			}
		factory.setBiasScale(bias_scale);
		factory.setSkewnessScale(skewness_scale);
	}



	private String getParamValue(final String param) {
		// An empty string counts as missing at both levels, so callers only ever get null or a
		// non-empty value.
		String value = dbConfigDoCat.getParam(param);
		// fall back to the global configuration when the database one has no value
		if (value == null || value.equals("")) {
			value = glConfigDoCat.getParam(param);
		}
		if (value == null || value.equals("")) {
			return null;
		}
		return value;
	}


	/**
	 * Exposes the same feature set this builder fills and hands to the categorizer.
	 */
	public FeatureSetImpl getFeatureSet() { 
		return featureSet;
	}

	/**
	 * @param dbConfigDoCat
	 * the dbConfigDoCat to set
	 */
	public void setDbConfigDoCat(DatabaseConfigurationDoCat dbConfigDoCat) {
		// Must be set before `build`, because parameter lookup reads it first.
		this.dbConfigDoCat = dbConfigDoCat;
	}

	/**
	 * @param glConfigDoCat
	 * the glConfigDoCat to set
	 */
	public void setGlConfigDoCat(GlobalConfigurationDoCat glConfigDoCat) {
		// Must be set before `build`; it is consulted when the database configuration has no
		// value.
		this.glConfigDoCat = glConfigDoCat;
	}

	/**
	 * @param dbConfig
	 * the dbConfig to set
	 */
	public void setDbConfig(DatabaseConfiguration dbConfig) {
		// Must be set before any `build` call that passes triggers, since it is used to create the
		// search engine.
		this.dbConfig = dbConfig;
	}
}
