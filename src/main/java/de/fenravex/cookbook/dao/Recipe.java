/*
 * Holds one recipe: a title, a short title, ingredient and preparation texts, each mapped to a
 * column of the recipes table, plus the owning Section whose path is stored as section_path. Every
 * setter marks the object dirty only when the value changes, and save() writes the whole row only
 * while dirty. Recipes compare by short title, which gives the order Section.getRecipes returns.
 */
package de.fenravex.cookbook.dao;

import de.fenravex.util.Strings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A recipe contains the data of a cooking recipe.
 */
public class Recipe extends Dao implements Comparable<Recipe>
{
	/**
	 * Null or empty when not set; getShortTitle() then falls back to the title.
	 */
	private String shortTitle;
	/**
	 * Assigned only after the Dao constructor has run load(), so it is still null during loading;
	 * load() does not read it.
	 */
	private Section section;
	
	private String ingredientsAddition;
	private String ingredientsLeft;
	private String ingredientsRight;

	private String preparingAddition;
	private String preparing;
	
	Recipe(Section section, String path) throws SQLException
	{
		super(path);
		this.section = section;
	}
	
	public void setShortTitle(String shortTitle)
	{
		// Values are compared after Strings.preventNull, so re-setting an equal value, as
		// Section.addRecipe does after loading, leaves dirty unchanged.
		if (!Strings.preventNull(this.shortTitle).equals(Strings.preventNull(shortTitle)))
		{
			this.shortTitle = shortTitle;
			dirty();
		}
	}
	
	public String getShortTitle()
	{
		// A null or empty short title falls back to the full title, so comparison and saving always
		// use a usable name.
		return Strings.isEmpty(shortTitle) ? getTitle() : shortTitle;
	}
	
	public void setPreparing(String preparing)
	{
		if (!Strings.preventNull(this.preparing).equals(Strings.preventNull(preparing)))
		{
			this.preparing = preparing;
			dirty();
		}
	}
	
	public String getPreparing()
	{
		return preparing;
	}

	public void setPreparingAddition(String preparingAddition)
	{
		if (!Strings.preventNull(this.preparingAddition).equals(Strings.preventNull(preparingAddition)))
		{
			this.preparingAddition = preparingAddition;
			dirty();
		}
	}
	
	public String getPreparingAddition()
	{
		return preparingAddition;
	}

	public void setIngredientsLeft(String ingredientsLeft)
	{
		if (!Strings.preventNull(this.ingredientsLeft).equals(Strings.preventNull(ingredientsLeft)))
		{
			this.ingredientsLeft = ingredientsLeft;
			dirty();
		}
	}
	
	public String getIngredientsLeft()
	{
		return ingredientsLeft;
	}	

	public void setIngredientsRight(String ingredientsRight)
	{
		if (!Strings.preventNull(this.ingredientsRight).equals(Strings.preventNull(ingredientsRight)))
		{
			this.ingredientsRight = ingredientsRight;
			dirty();
		}
	}
	
	public String getIngredientsRight()
	{
		return ingredientsRight;
	}	

	public void setIngredientsAddition(String ingredientsAddition)
	{
		if (!Strings.preventNull(this.ingredientsAddition).equals(Strings.preventNull(ingredientsAddition)))
		{
			this.ingredientsAddition = ingredientsAddition;
			dirty();
		}
	}
	
	public String getIngredientsAddition()
	{
		return ingredientsAddition;
	}

	public Section getSection()
	{
		return section;
	}
	
	@Override
	public boolean load() throws SQLException
	{
		boolean loaded = false;
		try (Statement stmt = stmt())
		{
			// If no row has this path, all fields stay null and false is returned, so the Dao
			// constructor leaves the recipe dirty.
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM recipes where path = '" + esc(getPath()) + "'"))
			{
				if (rs.next())
				{
					setTitle(rs.getString("title"));
					setShortTitle(rs.getString("short_title"));

					setIngredientsAddition(rs.getString("ingredients_addition"));
					setIngredientsLeft(rs.getString("ingredients_left"));
					setIngredientsRight(rs.getString("ingredients_right"));
					
					setPreparingAddition(rs.getString("preparing_addition"));
					setPreparing(rs.getString("preparing"));
					
					loaded = true;
				}
			}
		}
		return loaded;
	}
	
	@Override
	public void save() throws SQLException
	{
		if (dirty)
		{
			try (Statement stmt = stmt())
			{
				// Writes every column at once; REPLACE INTO overwrites the row with the same path,
				// and the section path comes from the owning Section.
				stmt.executeUpdate("REPLACE INTO recipes (path, title, short_title,"
						+ " ingredients_addition, ingredients_left, ingredients_right,"
						+ " preparing_addition, preparing,"
						+ " section_path) VALUES"
						+ " ('" + esc(getPath()) + "', "
						+ "'" + esc(getTitle()) + "', "
						+ "'" + esc(getShortTitle()) + "', "
						+ "'" + esc(getIngredientsAddition()) + "', "
						+ "'" + esc(getIngredientsLeft()) + "', "
						+ "'" + esc(getIngredientsRight()) + "', "
						+ "'" + esc(getPreparingAddition()) + "', "
						+ "'" + esc(getPreparing()) + "', "
						+ "'" + esc(section.getPath()) + "')");
			}
		}
	}

	@Override
	public boolean delete() throws SQLException
	{
		try (Statement stmt = stmt())
		{
			// True only if exactly one row with this path was removed.
			return stmt.executeUpdate("DELETE FROM recipes where path = '" + esc(getPath()) + "'") == 1;
		}
	}
	
	@Override
	public int compareTo(Recipe object)
	{
		// Goes through getShortTitle, so a recipe without a short title sorts under its full
		// title.
		return getShortTitle().compareTo(object.getShortTitle());
	}
}
