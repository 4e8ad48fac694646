/*
 * Tests Config's reflection over declared fields with the Tree config: user-configurable fields
 * with _ORDER and _ICON companions, a nested Text config SUB whose anonymous subclass redeclares
 * TEXT, and a list of Text rows. initialize(key) gives each config in the tree a setting key path
 * and loads saved values. saveSetting writes them to the shared settings, and destroy clears
 * params through the whole tree.
 */
package com.solvelin.wallpaper.engine;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import com.solvelin.appsupport.helper.AH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	Application app = RuntimeEnvironment.getApplication();
	Params params = new Params(app, AH.getSettings(app));

	static class Text extends Config<Params> {
		String TEXT = "base";

		Text(Params p) {
			super(p);
		}

		/**
		 * Java binds TEXT here to Text's own field, so the result shows which declaration Config
		 * reads and writes.
		 */
		String baseText() {
			return TEXT;
		}
	}

	static class Tree extends Config<Params> {
		@UserConfigurable
		int color = 1;
		/**
		 * A field named after another field plus _ORDER or _ICON sets that field's position or
		 * icon.
		 */
		int color_ORDER = 2;
		int color_ICON = 7;
		@UserConfigurable
		float size = 1;
		int size_ORDER = 1;
		@UserConfigurable
		boolean on = false;
		@UserConfigurable
		String name = "a";
		/**
		 * params is the field inherited from Config, already set by super(p) when these
		 * initializers run.
		 */
		Text SUB = new Text(params) {
			String TEXT = "derived";
		};
		List<Text> rows = new ArrayList<Text>(Arrays.asList(new Text(params)));

		Tree(Params p) {
			super(p);
		}
	}

	@Test
	public void aFieldDeclaredAgainOverridesTheSuperclassField() {
		Tree tree = new Tree(params);
		tree.initialize("K");
		// Plain Java would give "base", since the anonymous class's TEXT only hides Text.TEXT;
		// "derived" shows that initialize carries the redeclared value into the field baseText
		// reads.
		assertEquals("derived", tree.SUB.baseText());
		tree.SUB.set(tree.SUB.getFields().get("TEXT"), "set");
		assertEquals("set", tree.SUB.baseText());
		assertEquals("set", tree.SUB.get("TEXT"));
	}

	@Test
	public void savedValuesAreTypedByTheFieldAndKeyedByPath() {
		Tree tree = new Tree(params);
		assertNull(tree.getFieldSettingKey(tree.getFields().get("color")));
		tree.initialize("K");
		assertNull(tree.getSavedSettingValue(tree.getFields().get("size")));
		tree.saveSetting(app, tree.getFields().get("color"), 5);
		tree.saveSetting(app, tree.getFields().get("size"), 3);
		tree.saveSetting(app, tree.getFields().get("on"), true);
		tree.saveSetting(app, tree.getFields().get("name"), "b");
		SharedPreferences prefs = AH.getSettings(app);
		assertEquals(5, prefs.getInt("K.color", 0));
		// size is saved as a float even though 3 was passed, because the field's type decides.
		assertEquals(3f, prefs.getFloat("K.size", 0), 0);
		assertTrue(prefs.getBoolean("K.on", false));
		prefs.edit().putString("K.SUB.TEXT", "saved").apply();

		Tree loaded = new Tree(params);
		loaded.initialize("K");
		assertEquals(5, loaded.color);
		assertEquals(3f, loaded.size, 0);
		assertTrue(loaded.on);
		assertEquals("b", loaded.name);
		assertEquals("derived", loaded.SUB.baseText()); // not user-configurable: not loaded
		assertEquals("K.SUB.TEXT", loaded.SUB.getFieldSettingKey(loaded.SUB.getFields().get("TEXT")));
		assertEquals("K.rows.0", loaded.rows.get(0).settingKey);
	}

	@Test
	public void fieldsAreOrderedByTheirOrderCompanion() {
		Tree tree = new Tree(params);
		List<String> names = new ArrayList<>();
		for (Config.FieldInfo fi : tree.getOrderedFields())
			if (fi.isUserConfigurable)
				names.add(fi.name);
		// Fields without _ORDER come first (on, then name, here), followed by size (order 1) and
		// color (order 2).
		assertEquals(Arrays.asList("on", "name", "size", "color"), names);
		assertEquals(7, tree.getFieldIcon(tree.getFields().get("color"), 3));
		// size has no _ICON companion, so the default of 3 given by the caller is returned.
		assertEquals(3, tree.getFieldIcon(tree.getFields().get("size"), 3));
	}

	@Test
	public void collectionElementsAreWalkedAndDestroyed() {
		Tree tree = new Tree(params);
		tree.initialize("K");
		final List<Text> found = new ArrayList<>();
		tree.runForEachFieldRecursively(Text.class, new Config.FieldInstanceRunnable<Text>() {
			@Override
			public void run(Text t) {
				found.add(t);
			}
		});
		assertEquals(Arrays.asList(tree.SUB, tree.rows.get(0)), found);
		// List elements are initialized as well as the SUB field.
		assertTrue(tree.rows.get(0).initialised);
		tree.destroy();
		assertNull(tree.rows.get(0).params);
		assertNull(tree.SUB.params);
		assertNull(tree.params);
	}
}
