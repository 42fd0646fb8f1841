package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.Constants;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.models.UserSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Takes the taps of the terms screen's agree button. Each tap stores Constants.AGB_VERSION as the
 * accepted terms version, unless the screen only displays the terms, and emits true.
 */
public class PrivacyAndAgbViewModel {

    /**
     * A PublishSubject: taps made before getAgreed() is subscribed are not replayed.
     */
    private PublishSubject<Boolean> agreed = PublishSubject.create();
    private UserSettings settings;
    private boolean onlyDisplay;

    public PrivacyAndAgbViewModel(RxFragment fragment, Observable<Object> agreeClicks) {
        settings = ((WashAppApplication) fragment.getActivity().getApplication()).getUserSettings();
        // getArguments() must not be null; the fragment needs an arguments bundle, even an empty
        // one.
        onlyDisplay = fragment.getArguments().getBoolean("onlyDisplay", false);

        // Bound to DESTROY, so tap handling ends with the fragment.
        agreeClicks.compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(click -> {
                    if (!onlyDisplay) {
                        settings.saveAgbVersion(Constants.AGB_VERSION);
                    }
                    // Emitted in both modes; only the saving depends on onlyDisplay.
                    agreed.onNext(true);
                });
    }

    public Observable<Boolean> getAgreed() {
        return agreed;
    }
}
