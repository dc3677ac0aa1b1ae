package com.ibm.takmi.examples;

import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.Database;
import com.ibm.takmi.idx.DatabaseManager;
import com.ibm.takmi.ie.categorizer.ModelBuilder;
import com.ibm.takmi.ie.categorizer.ModelCleaner;
import com.ibm.takmi.ie.model.DocumentCategorizerGenerator;
import com.ibm.takmi.ie.model.io.DocumentAnnotationListReader;
import com.ibm.takmi.ie.util.SimulationTAEInitializer;
import com.ibm.takmi.nlp.categorizer.CategorizerReader;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngine;

/**
 * Does the administration screen's part of the document categorizer on one database: builds the
 * models from the document annotations and search-condition triggers in the categorization
 * directory and writes them there; then, if a category path is given, removes that category from
 * the tree and cleans up its files.
 * <p>
 * Usage: java -DTAKMI_HOME=&lt;home&gt; -Duima.home=&lt;descriptors&gt; CategorizerBuildingExample
 * &lt;database name&gt; [&lt;category path to remove&gt;]
 */
public class CategorizerBuildingExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Arg: database_name [category_path_to_remove]");
			System.exit(-1);
		}
		Database db = DatabaseManager.getInstance().getDatabaseByName(args[0]);
		db.loadConfiguration();
		DatabaseConfiguration dbConfig = db.getDbConfig();
		NLPResourceFactory nlp = (NLPResourceFactory) dbConfig.getFactory("NLPResource");

		// The database needs no index here: the tree is the one the categorizer annotator reads.
		DocumentCategorizerGenerator generator = new DocumentCategorizerGenerator(db);
		generator.setCategoryTree(nlp.newCategoryTree(dbConfig));
		File dir = generator.getCategorizationDirectory();

		// The engine is made before the builder that uses it and destroyed only once the models
		// are written.
		AnalysisEngine ae = SimulationTAEInitializer.getTAE(db);
		ModelBuilder builder = generator.createModelBuilder(ae);
		// Annotations are read from the same directory the models are written to.
		List annotations = new DocumentAnnotationListReader(generator.getCategoryTree()).readAll(dir);
		builder.build(annotations, generator.getSearchConditionTriggerManager().getAllSearchConditionTriggers());
		generator.write(builder, annotations, generator.getCategoryIdsForDocat());
		ae.destroy();

		// Reads back the models just written, to list which categories got one.
		CategorizerReader reader = new CategorizerReader(generator.getCategoryTree(), dbConfig.getDirectory());
		reader.read(dir);
		System.out.println("models: " + Arrays.toString(reader.getCategorizer().getCategorizableIds()) + " in " + dir);

		if (args.length > 1) {
			// A separate editable tree is loaded; the tree given to the generator is not changed
			// by the removal.
			EditableCategoryTree tree = nlp.newEditableCategoryTree(dbConfig);
			if (tree.removeCategory(args[1]) == null) {
				System.out.println("no category " + args[1] + " in the tree; nothing removed");
				// For an unknown path neither the tree nor the model directory is touched.
				return;
			}
			nlp.newCategoryTreeWriter().write(tree);
			// The tree is written before the cleanup, which is given the tree without the removed
			// category.
			ModelCleaner.cleanup(dir, tree);
			System.out.println("removed " + args[1] + "; left: " + Arrays.toString(dir.list()));
		}
	}
}
