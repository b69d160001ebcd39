/*
 * A dismissable chip view: a text label with a close button, hidden after inflation until show is
 * called. Tapping close hides the chip and then notifies the OnCloseListener. setColor tints both
 * the chip body and the close button from layer-list drawables.
 */
package br.com.allaria.movit.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

import br.com.allaria.movit.R;

public class Chip extends LinearLayout implements View.OnClickListener {
    private View root;
    private OnCloseListener onCloseListener;
    private ImageView closeButton;

    public Chip(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates chip_widget. The others leave root and closeButton null, so
     * setText, setColor and close handling need a chip built by this one, as XML inflation does.
     */
    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null) {
            // With attachToRoot true, inflate returns this chip itself, so root and this are the
            // same view.
            root = layoutInflater.inflate(R.layout.chip_widget, this, true);
            init();
        }
    }

    public Chip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init(){
        // Hides the whole chip until show is called.
        root.setVisibility(View.GONE);
        closeButton = root.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.close_button){
            // The chip is hidden before the listener runs, so the listener already sees it gone.
            setVisibility(GONE);
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        }
    }

    public void setOnCloseListener(OnCloseListener listener){
        onCloseListener = listener;
    }

    public Chip setText(String text){
        TextView textView = root.findViewById(R.id.text);
        textView.setText(text);
        return this;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * The chip body takes the colour; the close button gets a white round background, and its icon
     * is tinted with the same colour.
     */
    public void setColor(int color) {
        setDrawableColor(this, R.drawable.chip, R.id.chip_item, color);
        setDrawableColor(closeButton, R.drawable.button_round_grid, R.id.itemGridButton, Color.WHITE);
        closeButton.setColorFilter(color);
    }

    private void setDrawableColor(View view,
                                  @DrawableRes int drawableId,
                                  @IdRes int idDrawable,
                                  @ColorInt int color) {
        // The resource must be a LayerDrawable holding a GradientDrawable layer with that id, or
        // these casts fail. Only that inner layer becomes the background. mutate keeps the colour
        // off the resource's shared state, which other chips and buttons also draw from.
        LayerDrawable drawable = (LayerDrawable) getResources().getDrawable(drawableId).mutate();
        GradientDrawable gradientDrawable = (GradientDrawable)
                drawable.findDrawableByLayerId(idDrawable);
        gradientDrawable.setColor(color);
        view.setBackground(gradientDrawable);
    }

    public interface OnCloseListener {
        void onClose();
    }
}
