package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's YAML configuration: values read by dotted path. A missing value reads as
 * null, 0 or false, as in Bukkit.
 */
public class FileConfiguration {

    private final Map<?, ?> root;

    private FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public static FileConfiguration load(File file) {
        try (Reader reader = new FileReader(file)) {
            Map<?, ?> root = new Yaml().load(reader);
            return new FileConfiguration(root == null ? Map.of() : root);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            // Keys are looked up as strings, so a YAML key that loads as a number or boolean is
            // never found, though Bukkit finds it.
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }
}
