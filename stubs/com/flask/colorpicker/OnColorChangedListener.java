// Stand-in for the flask colorpicker library (not served by any registry): told of the picked colour.
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
