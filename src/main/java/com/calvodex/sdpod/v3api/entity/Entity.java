/*
 * Loads every entity description from the v3entities.json resource once, the first time the class
 * is used, and keeps them by name in file order. Each description gives a plural, a table, a
 * handler class name, a cached flag, roles and field specs, and Field objects are built from the
 * specs. Lookups by name or plural all read this one shared map.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.util.*;

import org.json.*;

/** An API entity as described in v3entities.json; its identifier field is "id". */
public class Entity {
	private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();
	public final String plural, table, handler;
	public final boolean cached;
	public final JSONArray roles;
	private final String name;
	private final Map<String, Field> fields = new LinkedHashMap<>();

	static {
		try (InputStream in = Entity.class.getResourceAsStream("/v3entities.json")) {
			JSONObject all = new JSONObject(new JSONTokener(in));
			for (String n : all.keySet()) {
				ENTITIES.put(n, new Entity(n, all.getJSONObject(n)));
			}
		} catch (Exception e) {
			// A missing or malformed resource makes class loading fail, so every later use of
			// Entity in this JVM fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	private Entity(String name, JSONObject o) {
		this.name = name;
		plural = o.getString("plural");
		table = o.getString("table");
		handler = "com.calvodex.sdpod.v3api.handlerimpl." + o.optString("handler", "CachedEntityHandler");
		cached = o.optBoolean("cached");
		roles = o.optJSONArray("roles", new JSONArray());
		for (Object f : o.getJSONArray("fields")) {
			Field field = new Field(table, (String) f);
			fields.put(field.getName(), field);
		}
	}

	public static Entity getByName(String name) {
		return ENTITIES.get(name);
	}

	public static Entity getByPlural(String plural) {
		// A linear scan; if two entities share a plural, the first in file order wins.
		return ENTITIES.values().stream().filter(e -> e.plural.equals(plural)).findFirst().orElse(null);
	}

	public String getName() {
		return name;
	}

	public Field getFieldByName(String name) {
		return fields.get(name);
	}

	public Field getIdentifierField() {
		return fields.get("id");
	}

	public Collection<Field> getFields() {
		return fields.values();
	}
}
