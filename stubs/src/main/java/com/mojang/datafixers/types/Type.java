// Stand-in for DataFixerUpper (com.mojang.datafixers), written for this project.
package com.mojang.datafixers.types;

/** A data-fixing type; block entity types are built without one here. */
public abstract class Type<A> {
}
