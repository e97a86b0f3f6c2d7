// Stand-in for Minecraft's net.minecraft.client.CameraType: first/third person camera modes.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);
    private final boolean firstPerson, mirrored;
    CameraType(boolean firstPerson, boolean mirrored) { this.firstPerson = firstPerson; this.mirrored = mirrored; }
    /** isFirstPerson */
    public boolean m_90612_() { return firstPerson; }
}
