// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: a few int values a menu mirrors.
package net.minecraft.world.inventory;

public interface ContainerData {
    int m_6413_(int index);

    void m_8050_(int index, int value);

    int m_6499_();
}
