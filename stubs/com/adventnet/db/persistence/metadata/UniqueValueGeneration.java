/* Stand-in for the persistence framework's metadata API (not served by any registry). */
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
	private final String generatorName;

	public UniqueValueGeneration(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getGeneratorName() {
		return generatorName;
	}
}
