/*
 * Round-trip tests of the cookbook's persistence: each test saves a Cookbook into a temporary
 * db.dir, then reads it back through a fresh Cookbook and looks recipes up by path. They cover an
 * empty short title falling back to the title, an edited recipe re-added under its old path, and
 * one recipe removed from a section that keeps another.
 */
package de.fenravex.cookbook.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CookbookTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void useTemporaryDbDir() {
		// Set once for the class, so both tests write into the same database folder and each may
		// see the other's data.
		System.setProperty("db.dir", tmp.getRoot().getPath());
	}

	@Test
	public void emptyShortTitleFallsBackToTitle() throws Exception {
		Cookbook cookbook = new Cookbook();
		Recipe recipe = cookbook.addSection("Suppen").addRecipe("Erbsensuppe");
		// An empty short title is stored, yet after reloading getShortTitle returns the title
		// "Erbsensuppe".
		recipe.setShortTitle("");
		recipe.setPreparing("Kochen");
		cookbook.save();
		assertEquals("Erbsensuppe", new Cookbook().getRecipeForPath(recipe.getPath()).getShortTitle());

		// edited as Server.update does: removed, then added again under its path with an empty short title
		Section section = recipe.getSection();
		section.removeRecipe(recipe);
		cookbook.removeSection(section);
		// Passing the old path keeps the lookup key, so the reload must find the edited recipe,
		// whose empty short title again falls back to its new title.
		Recipe edited = cookbook.addSection("Eintöpfe").addRecipe("Erbseneintopf", "", recipe.getPath());
		edited.setPreparing("Lange kochen");
		cookbook.save();
		Recipe loaded = new Cookbook().getRecipeForPath(recipe.getPath());
		assertEquals("Erbseneintopf", loaded.getShortTitle());
		assertEquals("Lange kochen", loaded.getPreparing());
	}

	@Test
	public void removedRecipeStaysGoneWhileSectionKeepsOthers() throws Exception {
		Cookbook cookbook = new Cookbook();
		Section section = cookbook.addSection("Kuchen");
		Recipe removed = section.addRecipe("Apfelkuchen");
		removed.setShortTitle("Apfel");
		Recipe kept = section.addRecipe("Zwetschgenkuchen");
		kept.setShortTitle("Zwetschgen");
		cookbook.save();
		section.removeRecipe(removed);
		// Saving again after the removal must drop the recipe from disk, not just from memory.
		cookbook.save();
		Cookbook reloaded = new Cookbook();
		// After reloading, the removed path resolves to null while the other recipe in the same
		// section is still found.
		assertNull(reloaded.getRecipeForPath(removed.getPath()));
		assertNotNull(reloaded.getRecipeForPath(kept.getPath()));
	}

}
