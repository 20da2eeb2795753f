/* Stand-in for the persistence framework's writable DataObject (not served by any registry). */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
