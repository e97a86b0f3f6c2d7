// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type: a data-fixer type description (block entity builders take one; here unused, null is passed).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
