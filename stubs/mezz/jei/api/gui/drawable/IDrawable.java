// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: something JEI draws.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
    int getWidth();
    int getHeight();
}
