/*
 * Adds view wiring to RaisedButton: onFinishInflate inflates v_raised_button into this view once,
 * then the AndroidAnnotations notifier calls onViewChanged, which binds text1 to textTV and runs
 * setupText. Each constructor registers the listener before any inflation. The build methods call
 * onFinishInflate themselves because no layout inflater does so for instances created in code.
 */
package pl.bralelix.gxcontrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.bralelix.gxcontrol.R;

public final class RaisedButton_ extends RaisedButton implements HasViews, OnViewChangedListener {
    /**
     * Guards against inflating the layout twice if onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RaisedButton_(Context context) {
        super(context);
        init_();
    }

    public RaisedButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static RaisedButton build(Context context) {
        RaisedButton_ instance = new RaisedButton_(context);
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(this.getContext(), R.layout.v_raised_button, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily makes this instance's notifier current so the registration lands on it, then
        // restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    public static RaisedButton build(Context context, AttributeSet attrs) {
        RaisedButton_ instance = new RaisedButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Runs after the attribute-reading constructor, so text and drawableLeft are already set when
     * setupText applies them.
     */
    public void onViewChanged(HasViews hasViews) {
        this.textTV = (TextView) hasViews.internalFindViewById(android.R.id.text1);
        this.setupText();
    }
}
