// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: binary (optionally gzipped) NBT read/write.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** readCompressed(File) */
    public static CompoundTag m_128937_(File f) throws IOException { try (InputStream in = new FileInputStream(f)) { return m_128939_(in); } }
    /** readCompressed(InputStream) */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream d = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) { return m_128934_(d, NbtAccounter.f_128917_); }
    }
    /** writeCompressed(tag, File) */
    public static void m_128944_(CompoundTag tag, File f) throws IOException { try (OutputStream out = new FileOutputStream(f)) { m_128947_(tag, out); } }
    /** writeCompressed(tag, OutputStream) */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) { m_128941_(tag, d); }
    }
    /** read(DataInput, NbtAccounter) */
    public static CompoundTag m_128934_(DataInput in, NbtAccounter acc) throws IOException {
        byte id = in.readByte();
        // An end-type root gives an empty compound here; Minecraft reads it as an end tag and
        // throws the root-compound IOException.
        if (id == Tag.TAG_END) return new CompoundTag();
        in.readUTF();
        if (Tag.read(id, in, 0, acc) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    /** write(tag, DataOutput) */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        tag.m_6434_(out);
    }
}
