/*
 * Grid size in cells and each cell's size in pixels.
 */
package sample;

public enum Specs {
    BOX_HEIGHT(25), BOX_WIDTH(25),
    GRID_WIDTH(30), GRID_HEIGHT(30);

    private int value;

    Specs(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
