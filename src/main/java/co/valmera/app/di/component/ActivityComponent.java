package co.valmera.app.di.component;

import co.valmera.app.di.PerActivity;
import dagger.Subcomponent;

/** Injects screens: an activity or fragment asks its BaseActivity for this and calls inject. */
@PerActivity
@Subcomponent
public interface ActivityComponent {
}
