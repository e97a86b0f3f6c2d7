// Stand-in for the server console and the player's input: prints what was registered, then runs typed commands and host words.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import com.mojang.brigadier.suggestion.Suggestion;
import host.launch.HostClassLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Reads console lines until the input ends or "quit" arrives, and prints one reply for each line.
 * Lines starting with "/" run as commands through the Boot. Most other words build the serverbound
 * packet a client would send and hand it straight to the player's server connection handler, then
 * read the result back from server state. Client-only words go to the Client object, or answer
 * with a notice when none was started. A runtime or linkage failure inside a line comes back as an
 * error string instead of ending the loop, and leaving the loop stops the host.
 */
public final class Console {
    private Console() {}

    static void run(Boot boot, BufferedReader in, PrintStream out) throws IOException {
        out.println(summary(boot));
        out.println("Type /<command>, or: suggest <partial command> | give <item> [count] | use | release | attack <entityId> | useon <x> <y> <z> [face] | interact <entityId> | select <hotbar slot> | drop [all] | sneak on|off | look <x> <y> <z> | click <slot> [shift] | spawn <entityType> [x y z [natural]] | respawn | logout | login | tick [n] | frame [n] | tooltip | key <mapping>[,<mapping>...] [ticks] | swing | press <button number|label> | jei (client) | state player|entity <id>|block <x> <y> <z> | quit");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading(); // a trailing space matters to "suggest"
            if (line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            out.println(execute(boot, line));
        }
        boot.stop();
    }

    /** What the mod registered, as counts (mod namespace only). */
    public static String summary(Boot boot) {
        String id = boot.mod.getModId();
        Map<String, Set<String>> mixins = HostClassLoader.appliedMixins();
        return "Booted " + id + " as " + boot.dist + ": " + count(ForgeRegistries.ITEMS, id) + " items, "
                + count(ForgeRegistries.BLOCKS, id) + " blocks, " + count(ForgeRegistries.ENTITY_TYPES, id) + " entity types, "
                + count(ForgeRegistries.MOB_EFFECTS, id) + " effects, "
                + mixins.values().stream().mapToInt(Set::size).sum() + " mixins applied to " + mixins.size() + " classes, "
                + boot.registeredSubscribers.size() + "/" + boot.subscribers.size() + " event subscribers registered, "
                + boot.server.m_129892_().m_82094_().getRoot().getChildren().size() + " commands "
                + boot.server.m_129892_().m_82094_().getRoot().getChildren().stream().map(n -> n.getName()).sorted().toList();
    }

    private static String stack(ItemStack stack) {
        return stack.m_41619_() ? "nothing" : stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /** The open menu's slots (none when only the inventory is open). */
    private static String menu(ServerPlayer player) {
        var open = player.f_36096_;
        if (open == player.f_36095_) return "";
        StringBuilder b = new StringBuilder("; menu " + open.getClass().getSimpleName() + " #" + open.f_38840_ + " [");
        for (int i = 0; i < open.f_38839_.size(); i++) {
            ItemStack s = open.f_38839_.get(i).m_7993_();
            if (!s.m_41619_()) b.append(i).append(": ").append(stack(s)).append(", ");
        }
        return b.append("]").toString();
    }

    private static String describe(Entity e) {
        Vec3 p = e.m_20182_();
        String s = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()) + " #" + e.m_19879_()
                + String.format(" at %.2f %.2f %.2f", p.f_82479_, p.f_82480_, p.f_82481_);
        return e instanceof LivingEntity l ? s + " health " + l.m_21223_() + "/" + l.m_21233_() : s;
    }

    private static long count(IForgeRegistry<?> registry, String namespace) {
        return registry.getKeys().stream().filter(k -> k.m_135827_().equals(namespace)).count();
    }

    /**
     * Stands in for the natural spawner at one position: the type's placement rule, then the mob's own position check
     * (each asked of Forge first: SpawnPlacementCheck, PositionCheck), then FinalizeSpawn; a refused spawn never joins the level.
     */
    private static String natural(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        var placement = new MobSpawnEvent.SpawnPlacementCheck(type, level, MobSpawnType.NATURAL, BlockPos.m_274561_(x, y, z));
        MinecraftForge.EVENT_BUS.post(placement);
        if (placement.getResult() == Event.Result.DENY) return "refused by the spawn placement check";
        if (!(type.m_20615_(level) instanceof Mob mob)) return ForgeRegistries.ENTITY_TYPES.getKey(type) + " is not a mob: none spawns naturally";
        mob.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        var position = new MobSpawnEvent.PositionCheck(mob, level, MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(position);
        // Likewise, a DEFAULT position result passes here without the mob's own checkSpawnRules
        // and checkSpawnObstruction. Forge calls those two when no listener decides.
        if (position.getResult() == Event.Result.DENY) return "refused by the position check";
        var finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, MobSpawnType.NATURAL);
        if (!MinecraftForge.EVENT_BUS.post(finalize)) mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.NATURAL, null, null);
        if (finalize.isSpawnCancelled()) return "refused by FinalizeSpawn";
        level.m_47205_(mob);
        return "spawned naturally " + describe(mob);
    }

    /** One console line: a "/" command as the player, or a host word. Returns what to print. */
    public static String execute(Boot boot, String line) {
        String[] w = line.split("\\s+");
        try {
            if (line.startsWith("/")) {
                return "-> " + boot.command(line);
            }
            if (w[0].equals("suggest")) { // tab completion of a partial command, as the chat box asks for it
                String partial = line.substring(Math.min(line.length(), 8)).replaceFirst("^\\s*/?", "");
                var dispatcher = boot.server.m_129892_().m_82094_();
                return dispatcher.getCompletionSuggestions(dispatcher.parse(partial, boot.player().m_20203_())).join()
                        .getList().stream().map(Suggestion::getText).toList().toString();
            }
            ServerPlayer player = boot.player();
            if (w[0].equals("login")) { // the player joins again (PlayerList.placeNewPlayer: saved data, PlayerLoggedInEvent)
                if (!player.m_9232_()) return "already logged in";
                boot.server.m_6846_().placeNewPlayer(new ServerPlayer(boot.server, boot.server.m_129783_(), player.m_36316_()));
                return "logged in: " + describe(boot.player());
            }
            if (player.m_9232_()) return "logged out (login to join again)";
            ServerLevel level = player.m_284548_(); // the level the player is in now
            return switch (w[0]) {
                case "logout" -> { // the connection closes: PlayerLoggedOutEvent, saved, removed from its level
                    player.m_9231_();
                    boot.server.m_6846_().remove(player);
                    yield "logged out";
                }
                case "respawn" -> { // the death screen's respawn button (ServerboundClientCommandPacket PERFORM_RESPAWN)
                    if (!player.m_21224_()) yield "not dead";
                    yield "respawned: " + describe(boot.server.m_6846_().respawn(player, false));
                }
                case "give" -> {
                    Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(w[1]));
                    if (item == null || item == Items.f_41852_) yield "no item " + w[1];
                    int count = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                    if (count < 1) yield "gave nothing (count " + count + ")";
                    ItemStack stack = new ItemStack(item, count);
                    int max = stack.m_41741_();
                    stack.m_41764_(Math.min(count, max));
                    // Vanilla /give only adds to the inventory and leaves the held item in place.
                    // Here the first stack instead replaces the main hand, and the old held stack
                    // moves into the inventory.
                    ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND); // the new stack goes to the hand, the old one to the inventory
                    player.m_21008_(InteractionHand.MAIN_HAND, stack);
                    if (!held.m_41619_()) player.m_150109_().m_36054_(held);
                    for (int left = count - max; left > 0; left -= max) { // past the stack size: more full stacks, as /give makes them
                        ItemStack more = new ItemStack(item, Math.min(max, left));
                        if (!player.m_150109_().m_36054_(more) || !more.m_41619_()) player.m_36176_(more, false);
                    }
                    yield "holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND));
                }
                case "use" -> {
                    player.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND, 0));
                    yield "used; holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND));
                }
                case "release" -> {
                    player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM, BlockPos.f_121853_, Direction.DOWN));
                    yield "released; holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND));
                }
                case "attack" -> {
                    Entity target = level.m_6815_(Integer.parseInt(w[1]));
                    if (target == null) yield "no entity " + w[1];
                    ServerboundInteractPacket blow = ServerboundInteractPacket.m_179605_(target, false);
                    player.f_8906_.handleInteract(blow);
                    if (player.f_8906_.outOfReach == blow) yield "refused, out of reach: " + describe(target);
                    yield "attacked " + describe(target);
                }
                case "spawn" -> {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(w[1]));
                    if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(w[1]))) yield "no entity type " + w[1];
                    if (w.length > 5 && w[5].equals("natural")) yield natural(level, type, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    // Vanilla /summon without extra data calls finalizeSpawn on a mob it creates.
                    // This path adds the entity without calling any finalize step itself.
                    Entity entity = type.m_20615_(level);
                    if (entity == null) yield w[1] + " cannot be created by its type";
                    Vec3 at = player.m_20182_();
                    if (w.length > 4) entity.m_6034_(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    else entity.m_6034_(at.f_82479_ + 3, at.f_82480_, at.f_82481_);
                    level.m_7967_(entity);
                    yield "spawned " + describe(entity);
                }
                case "useon" -> { // the use-item-on packet: right-click on a block face with the held item or an empty hand
                    BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    Direction face = w.length > 4 ? Direction.valueOf(w[4].toUpperCase(java.util.Locale.ROOT)) : Direction.UP;
                    Vec3 hit = Vec3.m_82512_(pos).m_82549_(new Vec3(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5));
                    player.f_8906_.handleUseItemOn(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false), 0));
                    yield "used on " + ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()) + " at " + w[1] + " " + w[2] + " " + w[3]
                            + "; holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND)) + menu(player);
                }
                case "interact" -> { // right-click on an entity
                    Entity target = level.m_6815_(Integer.parseInt(w[1]));
                    if (target == null) yield "no entity " + w[1];
                    ServerboundInteractPacket use = ServerboundInteractPacket.m_179608_(target, player.m_6144_(), InteractionHand.MAIN_HAND);
                    player.f_8906_.handleInteract(use);
                    if (player.f_8906_.outOfReach == use) yield "refused, out of reach: " + describe(target);
                    yield "interacted with " + describe(target) + "; holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND));
                }
                case "select" -> { // a hotbar key: the held slot becomes the given one (0-8)
                    player.f_8906_.handleSetCarriedItem(new ServerboundSetCarriedItemPacket(Integer.parseInt(w[1])));
                    yield "holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND));
                }
                case "drop" -> { // the drop key (with "all": the whole stack) tosses from the held slot
                    player.f_8906_.handlePlayerAction(new ServerboundPlayerActionPacket(w.length > 1 && w[1].equals("all")
                            ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS : ServerboundPlayerActionPacket.Action.DROP_ITEM, BlockPos.f_121853_, Direction.DOWN));
                    yield "dropped; holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND));
                }
                case "sneak" -> {
                    boolean on = w[1].equals("on");
                    player.f_8906_.handlePlayerCommand(new ServerboundPlayerCommandPacket(on
                            ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
                    yield "sneaking " + player.m_6144_();
                }
                case "look" -> { // the client turns the player to face a point and sends its new rotation
                    Vec3 eye = player.m_146892_();
                    double dx = Double.parseDouble(w[1]) - eye.f_82479_, dy = Double.parseDouble(w[2]) - eye.f_82480_, dz = Double.parseDouble(w[3]) - eye.f_82481_;
                    float yRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                    float xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                    player.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Rot(yRot, xRot, player.m_20096_()));
                    yield String.format("looking yaw %.1f pitch %.1f", player.m_146908_(), player.m_146909_());
                }
                case "click" -> { // a click on a slot of the open menu ("shift": a shift-click)
                    var open = player.f_36096_;
                    player.f_8906_.handleContainerClick(new ServerboundContainerClickPacket(open.f_38840_, Integer.parseInt(w[1]), w.length > 2 && w[2].equals("shift")));
                    yield "clicked " + w[1] + "; carrying " + stack(open.m_142621_()) + menu(player);
                }
                case "tick" -> {
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    for (int i = 0; i < n; i++) boot.tick();
                    yield "ticked " + n + " (server tick " + boot.server.m_129921_() + ")";
                }
                case "frame" -> {
                    if (boot.client == null) yield "no client (start with --client)";
                    int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    Set<String> drawn = new java.util.LinkedHashSet<>(); // the text the GUI drew, each distinct line once
                    for (int i = 0; i < n; i++) {
                        boot.client.frame(0.5f);
                        boot.client.minecraft.f_91063_.lastGuiGraphics.strings.forEach(t -> drawn.add(t.text()));
                    }
                    yield "rendered " + n + " frame(s)" + drawn.stream().map(t -> "\n  " + t).collect(java.util.stream.Collectors.joining());
                }
                case "tooltip", "key", "swing", "press", "jei" -> {
                    if (boot.client == null) yield "no client (start with --client)";
                    if (w[0].equals("tooltip")) yield String.join("\n", boot.client.tooltip());
                    if (w[0].equals("swing")) yield boot.client.swing();
                    if (w[0].equals("jei")) yield boot.client.jei.describe();
                    if (w[0].equals("press")) yield w.length < 2 ? "press <button number|label>" : boot.client.press(line.substring(line.indexOf(' ') + 1).trim());
                    yield w.length < 2 ? "key <mapping>[,<mapping>...] [ticks]" : boot.client.key(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                }
                case "state" -> switch (w[1]) {
                    case "player" -> describe(player) + " holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND))
                            + " effects " + player.m_21220_() + " data " + player.getPersistentData();
                    case "entity" -> {
                        Entity e = level.m_6815_(Integer.parseInt(w[2]));
                        yield e == null ? "no entity " + w[2] : describe(e) + " " + e.m_20240_(new CompoundTag());
                    }
                    case "block" -> {
                        BlockPos pos = new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                        BlockEntity be = level.m_7702_(pos);
                        BlockState state = level.m_8055_(pos);
                        yield ForgeRegistries.BLOCKS.getKey(state.m_60734_()) + " " + state + (be == null ? "" : " " + be.m_187480_());
                    }
                    default -> "state player|entity <id>|block <x> <y> <z>";
                };
                default -> "unknown: " + w[0];
            };
        } catch (RuntimeException | LinkageError e) { // LinkageError: a render pass calling OpenGL itself (no GL here)
            return "error: " + e;
        }
    }
}
