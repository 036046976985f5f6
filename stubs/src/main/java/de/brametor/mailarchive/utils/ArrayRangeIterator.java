/*
 * Replaces the archive core's paging iterator: walks at most count elements of an array from start
 * on, turning each into another type as it goes.
 */
package de.brametor.mailarchive.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayRangeIterator {

	public interface Transformer<S, T> {
		T transform(S source);
	}

	public static <S, T> Iterator<T> buildIterator(final S[] array, final int start, final int count, final Transformer<S, ? extends T> transformer) {
		final int first = Math.max(0, start);
		final int end = (int) Math.min(array.length, (long) first + Math.max(0, count));
		return new Iterator<T>() {
			private int next = first;

			@Override
			public boolean hasNext() {
				return next < end;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return transformer.transform(array[next++]);
			}
		};
	}
}
