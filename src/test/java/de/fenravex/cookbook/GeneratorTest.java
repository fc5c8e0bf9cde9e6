/*
 * Saves a one-recipe cookbook, runs Generator.main, and checks that dist/db.js holds the recipe
 * fields as single-quoted JavaScript strings with quotes, backslashes, line breaks and U+2028
 * escaped.
 */
package de.fenravex.cookbook;

import static org.junit.Assert.assertTrue;

import de.fenravex.cookbook.dao.Cookbook;
import de.fenravex.cookbook.dao.Recipe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratorTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesEscapedRecipeFieldsToDbJs() throws Exception {
		// Both properties are set before any cookbook or generator code runs, pointing the
		// database and the generated output into the temporary folder.
		System.setProperty("db.dir", tmp.getRoot().getPath());
		System.setProperty("dist.dir", tmp.getRoot().getPath() + "/dist");
		Cookbook cookbook = new Cookbook();
		Recipe recipe = cookbook.addSection("Saucen").addRecipe("Omas 'beste' Sauce");
		recipe.setShortTitle("Sauce");
		recipe.setIngredientsLeft("1 l Br\u00fche\r\n\"Salz\"");
		recipe.setPreparing("C:\\rezepte\n\u2028Ende");
		cookbook.save();

		Generator.main(new String[0]);

		String dbJs = new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("dist/db.js")), StandardCharsets.UTF_8);
		// A single quote becomes \' so it cannot end the string literal.
		assertTrue(dbJs, dbJs.contains("title:'Omas \\'beste\\' Sauce',"));
		assertTrue(dbJs, dbJs.contains("ingredientsLeft:'1 l Br\u00fche\\r\\n\"Salz\"',"));
		assertTrue(dbJs, dbJs.contains("preparing:'C:\\\\rezepte\\n\\u2028Ende',"));
	}

}
