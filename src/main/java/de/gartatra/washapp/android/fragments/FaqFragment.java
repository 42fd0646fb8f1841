/*
 * Sets the FAQ title, pairs the two string arrays by index into a group list and a
 * question-to-answer map, and hands both to FaqExpandableListAdapter.
 */
package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.FaqExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * FAQ screen: each question of R.array.faq_questions is a group that opens to the answer at the
 * same index of R.array.faq_answers.
 */
public class FaqFragment extends RxFragment {

    public static FaqFragment newInstance() {
        return new FaqFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        WashAppApplication washApp = (WashAppApplication) getActivity().getApplication();
        washApp.setActionBarTitle((RxAppCompatActivity) getActivity(), getString(R.string.menu_faq));

        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        List<String> groups = new ArrayList<>();
        HashMap<String, List<String>> children = new HashMap<>();
        // The loop runs over questions, so answers needs at least as many entries or the index
        // throws ArrayIndexOutOfBoundsException; extra answers are ignored.
        for (int i = 0; i < questions.length; i++) {
            // groups keeps the resource order, which the HashMap alone would not.
            groups.add(questions[i]);
            // Children are keyed by the question text: two identical questions both appear as
            // groups but map to the later answer.
            children.put(questions[i], Collections.singletonList(answers[i]));
        }

        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.lv_faq);
        // The activity serves as the adapter's context.
        listView.setAdapter(new FaqExpandableListAdapter(getActivity(), groups, children));
        return view;
    }
}
