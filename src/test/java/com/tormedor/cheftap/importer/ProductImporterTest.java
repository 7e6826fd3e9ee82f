/*
 * Each test writes a products.json into the app's files directory and constructs a
 * ProductImporter. It then inspects the products table and the file. The assertions follow the
 * constructor directly, so the import must be done by the time it returns.
 */
package com.tormedor.cheftap.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.Product;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The products.json left in files/ChefTap/import is read at start-up (SplashActivity's DB step):
 * each product is saved in its aisle and the file is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductImporterTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void productsFileIsSavedAndDeleted() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		// The path must be ChefTap/import/products.json under getFilesDir; mkdirs creates the
		// folders, which the test sandbox lacks.
		File file = new File(context.getFilesDir(), "ChefTap/import/products.json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "[{\"Product\":\"kohlrabi\",\"Aisle\":\"PRODUCE\",\"Package\":\"bulb\"}]"
				.getBytes(StandardCharsets.UTF_8));

		// Constructing the importer is all it takes; no method is called on it.
		new ProductImporter(context);

		Product kohlrabi = null;
		for (Product p : ChefTapDBAdapter.getInstance(context).getAllProducts())
		{
			// The JSON says "kohlrabi" but the match is on "Kohlrabi", so the importer must store
			// the name with a leading capital.
			kohlrabi = "Kohlrabi".equals(p.getName()) ? p : kohlrabi;
		}
		assertNotNull(kohlrabi);
		// The Aisle string PRODUCE must become the department whose classifier value is
		// CLASSES.PRODUCE.
		assertEquals(ClassResult.CLASSES.PRODUCE, kohlrabi.getDepartment().getClassifierValue());
		assertEquals("bulb", kohlrabi.getPackageType());
		assertFalse(file.exists());
	}

	@Test
	public void productWithoutNameIsDroppedWithTheFile() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "ChefTap/import/products.json");
		file.getParentFile().mkdirs();
		// The only entry has an empty Product value.
		Files.write(file.toPath(), "[{\"Product\":\"\",\"Aisle\":\"PRODUCE\"}]".getBytes(StandardCharsets.UTF_8));

		// the start's DB step goes on, and the next start does not meet the file again
		new ProductImporter(context);

		// The file is deleted even though its one entry was rejected, so deletion does not depend
		// on a product being saved.
		assertFalse(file.exists());
	}
}
