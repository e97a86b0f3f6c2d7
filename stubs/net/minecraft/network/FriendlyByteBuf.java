// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty ByteBuf view with Minecraft's wire formats.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Extends netty's DuplicatedByteBuf, so it keeps its own reader and writer indices, unlike
 * vanilla, which delegates to the source buffer so that reads and writes through it move the
 * source's indices.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & -128) != 0) { writeByte(v & 127 | 128); v >>>= 7; }
        writeByte(v);
        return this;
    }
    /** readVarInt */
    public int m_130242_() {
        int value = 0, shift = 0; byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift; shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }
    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & -128L) != 0L) { writeByte((int) (v & 127L) | 128); v >>>= 7; }
        writeByte((int) v);
        return this;
    }
    /** readVarLong */
    public long m_130258_() {
        long value = 0; int shift = 0; byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift; shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }
    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    /** writeUtf(max length) */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }
    /** readUtf() */
    public String m_130277_() { return m_130136_(32767); }
    /** readUtf(max length) */
    public String m_130136_(int maxLength) {
        int len = m_130242_();
        // Length errors throw IllegalStateException here, where vanilla throws netty's
        // DecoderException.
        if (len > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        if (len < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + len);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** writeResourceLocation */ public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    /** readResourceLocation */ public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
    /** writeBlockPos */ public FriendlyByteBuf m_130064_(BlockPos p) { writeLong(p.m_121878_()); return this; }
    /** readBlockPos */ public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    /** writeNbt (null writes an end tag) */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        try { NbtIo.m_128941_(tag, new ByteBufOutputStream(this)); } catch (IOException e) { throw new IllegalStateException(e); }
        return this;
    }
    /** readNbt (null for an end tag) */
    public CompoundTag m_130260_() {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try { return NbtIo.m_128934_(new ByteBufInputStream(this), new NbtAccounter(2097152L)); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** writeItem: presence flag, then the stack's saved NBT */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Writes the presence flag and then the stack's whole saved tag, unlike vanilla, which
        // writes the item id as a VarInt, a count byte and then only the stack's NBT tag.
        if (stack.m_41619_()) { writeBoolean(false); return this; }
        writeBoolean(true);
        return m_130079_(stack.m_41739_(new CompoundTag()));
    }
    /** readItem */
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        CompoundTag t = m_130260_();
        return t == null ? ItemStack.f_41583_ : ItemStack.m_41712_(t);
    }
}
