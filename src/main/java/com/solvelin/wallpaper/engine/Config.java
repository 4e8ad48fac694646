package com.solvelin.wallpaper.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.helper.AH;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A settings tree read by reflection. Fields are found on the whole class chain below Config; a
 * field that a subclass declares again overrides the superclass one (initialize copies its value
 * into every hidden declaration of that name). Companion fields: NAME_ORDER (menu order), NAME_ICON.
 * Nested Configs, also inside Collection fields, are initialized, walked and destroyed with it.
 * User-configurable values are saved under settingKey + "." + fieldName.
 */
public class Config<P extends Params> {
	/** Public: the renderer (another package) fills the canvas params in. Null once destroyed. */
	public P params;
	protected boolean initialised = false;
	protected String settingKey;
	protected Paint paint = new Paint();

	private Map<String, FieldInfo> fields;

	public Config(P params) {
		this.params = params;
	}

	public static class FieldInfo {
		public final String name;
		public final boolean isUserConfigurable;
		final Config<?> config;
		/** Every declaration of this name, base class first; the last is the most derived. */
		final List<Field> declarations;

		FieldInfo(Config<?> config, List<Field> declarations) {
			this.config = config;
			this.declarations = declarations;
			Field f = declarations.get(declarations.size() - 1);
			name = f.getName();
			isUserConfigurable = f.isAnnotationPresent(UserConfigurable.class);
		}

		Class<?> getType() {
			return declarations.get(declarations.size() - 1).getType();
		}

		public Object get() {
			try {
				return declarations.get(declarations.size() - 1).get(config);
			} catch (IllegalAccessException e) {
				throw new Error(e);
			}
		}
	}

	public interface FieldInstanceRunnable<T> {
		void run(T instance);
	}

	public interface ConfigFieldInfoRunnable {
		void run(@NonNull Config config, @Nullable FieldInfo fi, @Nullable Object value);
	}

	public void initialize(@NonNull String settingKey) {
		this.settingKey = settingKey;
		for (FieldInfo fi : getFields().values()) {
			if (fi.isUserConfigurable)
				initializeField(fi);
			else if (fi.declarations.size() > 1)
				assign(fi, fi.get());
		}
		for (FieldInfo fi : getFields().values()) {
			List<Object> items = items(fi.get());
			boolean many = fi.get() instanceof Collection;
			for (int i = 0; i < items.size(); i++) {
				Object o = items.get(i);
				if (o instanceof Config && !((Config) o).initialised)
					((Config) o).initialize(settingKey + "." + fi.name + (many ? "." + i : ""));
			}
		}
		initialised = true;
	}

	/**
	 * Loads the saved value of one field, if any; the field's own value is then copied into its
	 * hidden declarations.
	 */
	public void initializeField(FieldInfo fi) {
		Object saved = getSavedSettingValue(fi);
		assign(fi, saved != null ? saved : fi.get());
	}

	/** Non-static, non-synthetic fields by name; the most derived declaration wins. */
	public Map<String, FieldInfo> getFields() {
		if (fields == null) {
			ArrayList<Class<?>> chain = new ArrayList<>();
			for (Class<?> c = getClass(); c != null && c != Config.class; c = c.getSuperclass())
				chain.add(0, c);
			Map<String, List<Field>> declarations = new LinkedHashMap<>();
			for (Class<?> c : chain)
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
						continue;
					f.setAccessible(true);
					List<Field> list = declarations.get(f.getName());
					if (list == null)
						declarations.put(f.getName(), list = new ArrayList<>());
					list.add(f);
				}
			Map<String, FieldInfo> map = new LinkedHashMap<>();
			for (List<Field> list : declarations.values())
				map.put(list.get(0).getName(), new FieldInfo(this, list));
			fields = map;
		}
		return fields;
	}

	/** Fields sorted by their NAME_ORDER companion (0 when absent), declaration order otherwise. */
	public List<FieldInfo> getOrderedFields() {
		ArrayList<FieldInfo> list = new ArrayList<>(getFields().values());
		Collections.sort(list, new Comparator<FieldInfo>() {
			@Override
			public int compare(FieldInfo a, FieldInfo b) {
				return Integer.compare(getOrder(a), getOrder(b));
			}
		});
		return list;
	}

	int getOrder(FieldInfo fi) {
		Object order = getIfExists(fi.name + "_ORDER");
		return order instanceof Integer ? (Integer) order : 0;
	}

	public Object get(String name) {
		FieldInfo fi = getFields().get(name);
		if (fi == null)
			throw new Error("No field " + name + " in " + getClass().getName());
		return fi.get();
	}

	@Nullable
	public Object getIfExists(String name) {
		return getIfExists(name, null);
	}

	public Object getIfExists(String name, Object defaultValue) {
		FieldInfo fi = getFields().get(name);
		return fi == null ? defaultValue : fi.get();
	}

	public int getFieldIcon(FieldInfo fi, int defaultIcon) {
		Object icon = getIfExists(fi.name + "_ICON");
		return icon instanceof Integer ? (Integer) icon : defaultIcon;
	}

	@Nullable
	public String getFieldSettingKey(FieldInfo fi) {
		return settingKey == null ? null : settingKey + "." + fi.name;
	}

	/** Saves the value in the app's settings, typed by the field. */
	public void saveSetting(Context context, FieldInfo fi, Object value) {
		String key = getFieldSettingKey(fi);
		SharedPreferences.Editor editor = AH.getSettings(context).edit();
		Class<?> t = fi.getType();
		if (t == int.class || t == Integer.class)
			editor.putInt(key, ((Number) value).intValue());
		else if (t == float.class || t == Float.class)
			editor.putFloat(key, ((Number) value).floatValue());
		else if (t == boolean.class || t == Boolean.class)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, value == null ? null : value.toString());
		editor.apply();
	}

	/** The saved value of the field, null when none is saved. */
	@Nullable
	public Object getSavedSettingValue(FieldInfo fi) {
		String key = getFieldSettingKey(fi);
		SharedPreferences prefs = params.preferences;
		if (key == null || !prefs.contains(key))
			return null;
		Class<?> t = fi.getType();
		try {
			if (t == int.class || t == Integer.class)
				return prefs.getInt(key, 0);
			if (t == float.class || t == Float.class)
				return prefs.getFloat(key, 0);
			if (t == boolean.class || t == Boolean.class)
				return prefs.getBoolean(key, false);
			if (t == String.class)
				return prefs.getString(key, null);
		} catch (ClassCastException e) {
			// saved under another type: ignored
		}
		return null;
	}

	/** Applies a value chosen by the user; subclasses override it to react. */
	public void setSetting(Context context, FieldInfo fi, Object value) {
		set(fi, value);
	}

	public void set(FieldInfo fi, Object value) {
		assign(fi, value);
	}

	/** Writes the field and every hidden declaration of it. */
	private void assign(FieldInfo fi, Object value) {
		for (Field f : fi.declarations) {
			Object v = value;
			if (value instanceof Number) {
				Class<?> t = f.getType();
				Number n = (Number) value;
				if (t == int.class || t == Integer.class) v = n.intValue();
				else if (t == float.class || t == Float.class) v = n.floatValue();
				else if (t == long.class || t == Long.class) v = n.longValue();
				else if (t == double.class || t == Double.class) v = n.doubleValue();
			}
			try {
				f.set(this, v);
			} catch (IllegalAccessException e) {
				throw new Error(e);
			}
		}
	}

	/** The value itself, or the elements of a Collection. */
	private static List<Object> items(Object value) {
		if (value instanceof Collection)
			return new ArrayList<Object>((Collection<?>) value);
		return Collections.singletonList(value);
	}

	/**
	 * Runs r on each field value (and Collection element) that is a T; skip is a Collection field
	 * to leave out. Recursive walks go through nested Configs, each reached once.
	 */
	public <T> void runForEachField(Class<T> cls, boolean recursive, @Nullable Collection<?> skip, FieldInstanceRunnable<T> r) {
		walk(cls, recursive, skip, r, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
	}

	private <T> void walk(Class<T> cls, boolean recursive, Collection<?> skip, FieldInstanceRunnable<T> r, Set<Object> seen) {
		for (FieldInfo fi : getFields().values()) {
			Object value = fi.get();
			if (value == null || value == skip)
				continue;
			for (Object o : items(value)) {
				if (o instanceof Config && !seen.add(o))
					continue;
				if (cls.isInstance(o))
					r.run(cls.cast(o));
				if (recursive && o instanceof Config)
					((Config<?>) o).walk(cls, true, skip, r, seen);
			}
		}
	}

	public <T> void runForEachFieldRecursively(Class<T> cls, FieldInstanceRunnable<T> r) {
		runForEachField(cls, true, null, r);
	}

	/** Runs r on every field of this config and of every nested one. */
	public void runForEachFieldInfoRecursive(final ConfigFieldInfoRunnable r) {
		final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		seen.add(this);
		runFieldInfos(r, seen);
	}

	private void runFieldInfos(ConfigFieldInfoRunnable r, Set<Object> seen) {
		for (FieldInfo fi : getFields().values()) {
			Object value = fi.get();
			r.run(this, fi, value);
			for (Object o : items(value))
				if (o instanceof Config && seen.add(o))
					((Config<?>) o).runFieldInfos(r, seen);
		}
	}

	/** Destroys the nested configs, then drops params. */
	public void destroy() {
		for (FieldInfo fi : getFields().values())
			for (Object o : items(fi.get()))
				if (o instanceof Config && ((Config) o).params != null)
					((Config) o).destroy();
		params = null;
	}
}
