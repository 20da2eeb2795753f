package com.calvodex.mdh;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the generator names of the MDH tables' generated keys. */
public class LongSequenceGenerator {
	public static final Set<String> seqNamesOfMDHTables = ConcurrentHashMap.newKeySet();
}
