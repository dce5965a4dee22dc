// Stand-in of the Bukkit API: a YAML file's top-level keys, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class FileConfiguration {
	
	Map<?, ?> values = Map.of();
	
	public void load(File file) throws IOException, InvalidConfigurationException {
		try(Reader read = new FileReader(file)){
			Object yaml = new Yaml().load(read);
			// A non-map top level gives no keys here; Bukkit throws InvalidConfigurationException
			// instead.
			values = yaml instanceof Map ? (Map<?, ?>) yaml : Map.of();
		} catch(YAMLException e){
			throw new InvalidConfigurationException(e);
		}
	}
	
	public boolean isSet(String path){
		return values.containsKey(path);
	}
	
	public boolean getBoolean(String path){
		return Boolean.TRUE.equals(values.get(path));
	}
	
}
