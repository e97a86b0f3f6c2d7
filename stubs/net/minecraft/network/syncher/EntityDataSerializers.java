// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the synced value types.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Pose;
import org.joml.Vector3f;

/**
 * Only a few value types, and none gets a network id, unlike Minecraft, whose class registers
 * every serializer under a number used on the wire.
 */
public class EntityDataSerializers {
    /** BYTE */ public static final EntityDataSerializer<Byte> f_135027_ = EntityDataSerializer.simple((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    /** INT */ public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    /** LONG */ public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.simple(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);
    /** FLOAT */ public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.simple(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    /** STRING */ public static final EntityDataSerializer<String> f_135030_ = EntityDataSerializer.simple(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    /** ITEM_STACK */
    public static final EntityDataSerializer<net.minecraft.world.item.ItemStack> f_135033_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf b, net.minecraft.world.item.ItemStack v) { b.m_130055_(v); }
        public net.minecraft.world.item.ItemStack m_6709_(FriendlyByteBuf b) { return b.m_130267_(); }
        public net.minecraft.world.item.ItemStack m_7020_(net.minecraft.world.item.ItemStack v) { return v.m_41777_(); }
    };
    /** BOOLEAN */ public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    /** BLOCK_POS */ public static final EntityDataSerializer<BlockPos> f_135038_ = EntityDataSerializer.simple(FriendlyByteBuf::m_130064_, FriendlyByteBuf::m_130135_);
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.simple(
            (b, v) -> { b.writeBoolean(v.isPresent()); v.ifPresent(b::m_130077_); }, b -> b.readBoolean() ? Optional.of(b.m_130259_()) : Optional.empty());
    /** COMPOUND_TAG */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf b, CompoundTag v) { b.m_130079_(v); }
        public CompoundTag m_6709_(FriendlyByteBuf b) { return b.m_130260_(); }
        public CompoundTag m_7020_(CompoundTag v) { return v.m_6426_(); }
    };
    /** POSE */ public static final EntityDataSerializer<Pose> f_135043_ = EntityDataSerializer.simple((b, v) -> b.m_130130_(v.ordinal()), b -> Pose.values()[b.m_130242_()]);
    /** VECTOR3 */
    public static final EntityDataSerializer<Vector3f> f_268676_ = new EntityDataSerializer<>() {
        public void m_6856_(FriendlyByteBuf b, Vector3f v) { b.writeFloat(v.x()); b.writeFloat(v.y()); b.writeFloat(v.z()); }
        public Vector3f m_6709_(FriendlyByteBuf b) { return new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()); }
        public Vector3f m_7020_(Vector3f v) { return new Vector3f(v); }
    };
}
