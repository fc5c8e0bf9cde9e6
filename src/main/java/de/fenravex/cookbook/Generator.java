/*
 * Turns a Cookbook into a JavaScript source that defines a global db object holding the cookbook
 * title, a creation date and its sections with their recipes. main writes that script to db.js in
 * the dist.dir directory, while dbJs only builds the bytes so they can also be served directly.
 * The script ends with a loop that links each recipe back to its section and indexes recipes both
 * by position and by path.
 */
package de.fenravex.cookbook;

import de.fenravex.cookbook.dao.Cookbook;
import de.fenravex.cookbook.dao.Recipe;
import de.fenravex.cookbook.dao.Section;
import de.fenravex.util.Logger;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

public class Generator {

	static {
		if (System.getProperty("dist.dir") == null) {
			System.setProperty("dist.dir", "./dist");
		}
		if (System.getProperty("db.dir") == null) {
			System.setProperty("db.dir", System.getProperty("dist.dir"));
		}
	}

	public static void main(String[] args) throws Exception {
		String distDir = System.getProperty("dist.dir");
		new File(distDir).mkdirs();
		Path dbJsPath = Paths.get(distDir, "db.js");
		// TRUNCATE_EXISTING makes a shorter new script fully replace a longer old one instead of
		// leaving its trailing bytes behind.
		Files.write(dbJsPath, dbJs(new Cookbook()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		Logger.getInstance().info(Generator.class, "Wrote " + dbJsPath.toFile().getCanonicalPath());
	}

	public static byte[] dbJs(Cookbook cookbook) throws Exception {
		StringBuilder dbJs = new StringBuilder();
		// Escapes a value for a single-quoted JavaScript string literal; backslashes are doubled
		// first so the backslashes added by later replacements stay single. Null becomes an empty
		// string, so missing fields appear as ''. For example It's becomes It\'s.
		Function<String, String> toJs = s -> {
			return s == null
				? ""
				: s.replace("\\", "\\\\")
					.replace("'", "\\'")
					.replace("\r", "\\r")
					.replace("\n", "\\n")
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		};
		dbJs.append(
			"var db = {")
			.append("createdOn:'").append(toJs.apply(new SimpleDateFormat("dd.MM.yyyy").format(new Date()))).append("',")
			.append("cookbook:'").append(toJs.apply(cookbook.getTitle())).append("',")
			.append("sections:[");
		// Each section and recipe object is followed by a comma, leaving a trailing comma in every
		// array, which JavaScript array literals accept.
		for (Section section : cookbook.getSections()) {
			dbJs.append("{")
				.append("title:'").append(toJs.apply(section.getTitle())).append("',")
				.append("path:'").append(toJs.apply(section.getPath())).append("',")
				.append("recipes:[");
			for (Recipe recipe : section.getRecipes()) {
				dbJs.append("{")
					.append("shortTitle:'").append(toJs.apply(recipe.getShortTitle())).append("',")
					.append("title:'").append(toJs.apply(recipe.getTitle())).append("',")
					.append("path:'").append(toJs.apply(recipe.getPath())).append("',")
					.append("ingredientsAddition:'").append(toJs.apply(recipe.getIngredientsAddition())).append("',")
					.append("ingredientsLeft:'").append(toJs.apply(recipe.getIngredientsLeft())).append("',")
					.append("ingredientsRight:'").append(toJs.apply(recipe.getIngredientsRight())).append("',")
					.append("preparingAddition:'").append(toJs.apply(recipe.getPreparingAddition())).append("',")
					.append("preparing:'").append(toJs.apply(recipe.getPreparing())).append("',")
					.append("section:null")
					.append("},");
			}
			dbJs.append("]},");
		}
		dbJs.append("],")
			.append("recipes:[]")
			.append("};");

		// Runs in the browser once db exists: fills each recipe's section placeholder, appends the
		// recipe to db.recipes and also stores it as a property of that array keyed by its path,
		// so db.recipes[path] works alongside index access.
		dbJs.append("db.sections.forEach(function (section) {")
			.append("section.recipes.forEach(function (recipe) {")
			.append("recipe.section = section;")
			.append("db.recipes.push(recipe);")
			.append("db.recipes[recipe.path] = recipe;")
			.append("});")
			.append("});");
		// UTF-8 is named explicitly so the output does not depend on the platform's default
		// charset.
		return dbJs.toString().getBytes(Charset.forName("UTF-8"));
	}

}
