/*
 * Groups recipes under one sections row: load() reads the section's title and builds a Recipe for
 * every recipes row whose section_path equals this path, kept in a map keyed by recipe path.
 * save() writes its own row when dirty and then each recipe in sorted order. delete() removes the
 * section's recipes rows and its own row together, and sections compare by title.
 */
package de.fenravex.cookbook.dao;

import de.fenravex.util.PoolList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A section contains recipes of the same category like 'soups', or 'bakings'.
 */
public class Section extends Dao implements Comparable<Section>
{
	/**
	 * Created on first use for the same reason as in Cookbook: load() fills it from the Dao
	 * constructor, before field initializers would run.
	 */
	private Map<String, Recipe> path2Recipe;
	
	Section(String path) throws SQLException
	{
		super(path);
	}
	
	public int getRecipeCount()
	{
		return path2Recipe().size();
	}
	
	public Collection<Recipe> getRecipesForTitle(String title)
	{
		// Collects into a set of the recipes whose title equals the argument; empty when none
		// match.
		return path2Recipe().values().stream().filter(r -> r.getTitle().equals(title)).collect(Collectors.toSet());
	}
	
	public Recipe getRecipeForPath(String path)
	{
		return path2Recipe().get(path);
	}
	
	public List<Recipe> getRecipes()
	{
		List<Recipe> recipes = new PoolList<>(path2Recipe().values());
		// Sorts by Recipe.compareTo, that is by short title.
		Collections.sort(recipes);
		return recipes;
	}
	
	public Recipe addRecipe(String title) throws Exception
	{
		// New recipes get an empty short title and a path from the title's hash and the clock:
		// hash -7 at clock 500 gives "r_7_500".
		return addRecipe(title, "", "r_" + Math.abs(title.hashCode()) + "_" + System.currentTimeMillis());
	}
	
	public Recipe addRecipe(String title, String shortTitle, String path) throws SQLException
	{
		// The Recipe constructor first loads any row with this path; title and short title are
		// then applied, and a duplicate path replaces the earlier map entry.
		Recipe recipe = new Recipe(this, path);
		recipe.setTitle(title);
		recipe.setShortTitle(shortTitle);
		path2Recipe().put(path, recipe);
		return recipe;
	}
	
	public void removeRecipes() throws SQLException
	{
		// Iterates a separately built list, so each removeRecipe can drop map entries safely.
		for (Recipe recipe : getRecipes()) removeRecipe(recipe);
	}
	
	public void removeRecipe(Recipe recipe) throws SQLException
	{
		if (recipe != null)
		{
			recipe.delete();
			path2Recipe().remove(recipe.getPath());
			// Each removal saves this section and all remaining recipes, so removing n recipes
			// runs save() n times.
			save();
		}
	}
	
	private Map<String, Recipe> path2Recipe()
	{
		if (path2Recipe == null) path2Recipe = new HashMap<>();
		return path2Recipe;
	}
	
	@Override
	public boolean load() throws SQLException
	{
		boolean exists = false;
		try (Statement stmt = stmt())
		{
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM sections where path = '" + esc(getPath()) + "';"))
			{
				if (rs.next())
				{
					setTitle(rs.getString("title"));
					exists = true;
				}
			}
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM recipes where section_path = '" + esc(getPath()) + "';"))
			{
				while (rs.next()) addRecipe(rs.getString("title"), rs.getString("short_title"), rs.getString("path"));
			}
		}
		return exists;
	}

	@Override
	public boolean delete() throws SQLException
	{
		boolean exists = false;
		try (Statement stmt = stmt())
		{
			stmt.executeUpdate("DELETE FROM recipes where section_path = '" + esc(getPath()) + "'");
			// Recipes are deleted first by section_path; the result is true only if exactly one
			// sections row was removed.
			exists = stmt.executeUpdate("DELETE FROM sections where path = '" + esc(getPath()) + "'") == 1;
		}
		return exists;
	}
	
	@Override
	public void save() throws SQLException
	{
		if (dirty)
		{
			try (Statement stmt = stmt())
			{
				stmt.executeUpdate("REPLACE INTO sections (path, title) VALUES ('" + esc(getPath()) + "', '" + esc(getTitle()) + "')");
			}
		}
		// Runs whether or not the section itself is dirty, so changed recipes are always written.
		for (Recipe recipe : getRecipes()) recipe.save();
	}

	@Override
	public int compareTo(Section object)
	{
		// Sorting sections, as Cookbook.getSections does, therefore orders them by title.
		return getTitle().compareTo(object.getTitle());
	}
}
