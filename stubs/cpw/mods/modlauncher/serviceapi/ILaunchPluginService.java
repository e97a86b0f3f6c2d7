// Stand-in for modlauncher's cpw.mods.modlauncher.serviceapi.ILaunchPluginService: a bytecode transformer the launcher runs on each class it loads.
package cpw.mods.modlauncher.serviceapi;

import java.util.EnumSet;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ILaunchPluginService {
    /** BEFORE runs ahead of mixins and other transformers, AFTER once they are done. */
    enum Phase { BEFORE, AFTER }

    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty);

    /** Returns true when the node was changed. */
    boolean processClass(Phase phase, ClassNode classNode, Type classType);
}
