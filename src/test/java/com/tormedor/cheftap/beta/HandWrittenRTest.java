package com.tormedor.cheftap.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/**
 * The R classes of cardview and recyclerview are the first commit's own files; their ids must be
 * the ids of the table that aapt links (pinned by res/values/public.xml).
 */
public class HandWrittenRTest
{
	@Test
	public void handWrittenRClassesAgreeWithLinkedTable() throws Exception
	{
		int checked = compare(androidx.cardview.R.class) + compare(androidx.recyclerview.R.class);
		assertTrue(checked > 60);
	}

	private static int compare(Class<?> handWritten) throws Exception
	{
		int n = 0;
		for (Class<?> type : handWritten.getDeclaredClasses()) {
			Class<?> linked = Class.forName(R.class.getName() + "$" + type.getSimpleName());
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String what = type.getSimpleName() + "." + field.getName();
				Object expected = linked.getField(field.getName()).get(null);
				if (field.getType() == int[].class) {
					assertArrayEquals(what, (int[]) expected, (int[]) field.get(null));
				} else {
					assertEquals(what, expected, field.get(null));
				}
				n++;
			}
		}
		return n;
	}
}
