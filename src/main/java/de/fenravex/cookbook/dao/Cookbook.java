/*
 * Holds the root of the data tree: the cookbook is itself the sections row with path "cb", and
 * every other sections row is loaded as one of its Section children, each of which loads its own
 * recipes. Sections are kept in a map keyed by path, and lookups by title or by recipe scan all of
 * them. save() writes the root row and then cascades through every section to its recipes.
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
 * The Cookbook represents the root of the object tree containing sections which contains recipes.
 * Parents objects are responsible to know and handle their child objects save process.
 */
public class Cookbook extends Dao
{
	/**
	 * Filled during load() and by addSection, keyed by section path; always reached through
	 * path2Section().
	 */
	private Map<String, Section> path2Section;
	
	public Cookbook() throws Exception
	{
		super("cb");
	}
	
	public Section getSectionForTitle(String title)
	{
		// findAny returns an arbitrary match when several sections share a title, and null when
		// none does.
		return path2Section().values().stream().filter(s -> s.getTitle().equals(title)).findAny().orElse(null);
	}

	public Section getSectionForPath(String path)
	{
		return path2Section().get(path);
	}

	public int getSectionCount()
	{
		return path2Section().size();
	}
	
	public int getRecipeCount() throws Exception
	{
		return path2Section().values().stream().mapToInt(Section::getRecipeCount).sum();
	}
	
	public Recipe getRecipeForPath(String path) throws Exception
	{
		return path2Section().values().stream().flatMap( s -> s.getRecipes().stream()).filter( r -> r.getPath().equals(path)).findAny().orElse(null); 
	}
	
	public Collection<Recipe> getRecipesForTitle(String title) throws Exception
	{
		// Collects into a set, so recipes with the same title from different sections are all
		// returned together.
		return path2Section().values().stream().flatMap(s -> s.getRecipesForTitle(title).stream()).collect(Collectors.toSet());
	}
	
	public List<Section> getSections()
	{
		List<Section> sections = new PoolList<>(path2Section().values());
		// Sorts by Section.compareTo, which orders sections by title.
		Collections.sort(sections);
		return sections;
	}
	
	public Section addSection(String title) throws Exception
	{
		// Builds a new path from the title's hash and the clock: a hash of -42 at clock 1000 gives
		// "s_42_1000".
		return addSection(title, "s_" + Math.abs(title.hashCode()) + "_" + System.currentTimeMillis());
	}
	
	private Section addSection(String title, String path) throws SQLException
	{
		// The Section constructor first loads any row with this path, so an unknown path yields a
		// section that is still dirty.
		Section section = new Section(path);
		section.setTitle(title);
		path2Section().put(path, section);
		return section;
	}
	
	public void removeSections() throws Exception
	{
		// Iterates a separately built list, so removing entries from the map inside the loop does
		// not disturb the iteration.
		for (Section section : getSections()) removeSection(section);
	}
	
	public void removeSection(Section section) throws Exception
	{
		if (section != null)
		{
			// Recipes are removed before the section rows are deleted, and only then is the map
			// entry dropped.
			section.removeRecipes();
			section.delete();
			path2Section().remove(section.getPath());
		}
	}
	
	private Map<String, Section> path2Section()
	{
		// Created on first use because load() runs from the Dao constructor, before this class's
		// field initializers would run; an initializer here would replace the map that loading
		// filled.
		if (path2Section == null) path2Section = new HashMap<>();
		return path2Section;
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
			// The root's own row is excluded; each other row becomes a Section whose constructor
			// loads its recipes.
			try (ResultSet rs = stmt.executeQuery("SELECT * FROM sections where path != '" + esc(getPath()) + "';"))
			{
				while (rs.next()) addSection(rs.getString("title"), rs.getString("path"));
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
			// Returns true only if exactly one root row was deleted; child sections rows are left
			// untouched.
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
		// Cascades even when the root itself is not dirty, so changed sections and recipes are
		// still written.
		for (Section section : getSections()) section.save();
	}
}
