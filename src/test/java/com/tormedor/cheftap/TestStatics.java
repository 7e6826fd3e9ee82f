package com.tormedor.cheftap;

import com.tormedor.cheftap.importer.services.RecipeUpgradeService;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: statics that Robolectric keeps from one test to the next, put back as a fresh start
 * of the app has them: no user signed in (ChefTapDBAdapter), no server time fetched
 * (ProFeatureManager), no splash screen holding the recipe upgrade or an account it found
 * before, no FileProvider roots taken from an earlier test's files dir, and no recipe list
 * (MainActivity's fragment, RecipeListFragment's grid and adapter) left from an earlier test,
 * whose context would take the database over, and no push messaging client (ADMClient) built
 * and registered.
 */
public final class TestStatics
{
	private TestStatics()
	{
	}

	public static void reset() throws Exception
	{
		Class<?> adapter = Class.forName("com.tormedor.cheftap.db.ChefTapDBAdapter");
		set(adapter, "m_sCurUsername", null);
		set(adapter, "m_sCurrentUser", null);
		set(adapter, "DB_NAME", "nombox.db");
		Class<?> pro = Class.forName("com.tormedor.cheftap.utils.managers.ProFeatureManager");
		set(pro, "m_sServerTime", -1L);
		set(pro, "m_isDialogShowing", false);
		RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
		set(Class.forName("com.tormedor.cheftap.ui.onboarding.SplashActivity"), "m_curAccount", null);
		set(Class.forName("com.tormedor.cheftap.ui.recipelist.MainActivity"), "m_recipeListFragment", null);
		Class<?> list = Class.forName("com.tormedor.cheftap.ui.recipelist.RecipeListFragment");
		set(list, "m_gridView", null);
		set(list, "m_adapter", null);
		Class<?> adm = Class.forName("com.tormedor.cheftap.messaging.ADMClient");
		set(adm, "m_instance", null);
		set(adm, "m_initialRegistrationSent", false);
		Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
