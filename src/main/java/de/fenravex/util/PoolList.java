package de.fenravex.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list holding its own copy of a collection's elements, free to be sorted and handed out.
 */
public class PoolList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	public PoolList(Collection<? extends E> elements) {
		// The elements are copied, so later changes to the given collection do not show here.
		super(elements);
	}

}
