package de.gartatra.washapp.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.gartatra.washapp.android.R;

import java.util.HashMap;
import java.util.List;

/**
 * Two-level FAQ list. Groups are the main questions, and the children are the follow-up entries
 * stored in checklistgroup under each question's text.
 */
public class FaqExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * @var Context Aktueller Kontext
     */
    private Context context;

    /**
     * @var List Gruppen (HAUPTFRAGEN)
     */
    private List<String> groups;

    /**
     * @var HashMap Die Hashmap mit den Kindern innerhalb der Gruppe
     * Key ist in diesem Falle Hauptfrage, hinterlegte Liste sind die Nachfragen
     */
    private HashMap<String, List<String>> checklistgroup;

    /**
     * Konstruktor
     * @param context Kontext auf dem die ListView erstellt werden soll
     */
    public FaqExpandableListAdapter(Context context, List<String> groups, HashMap<String, List<String>> checklistgroup)
    {
        this.context        = context;
        this.groups         = groups;
        this.checklistgroup = checklistgroup;
    }

    /**
     * Holt das Kind einer Gruppe basierend auf dem Index
     * @param groupPosition Gruppen ID
     * @param childPosition Kind ID
     * @return Kind
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Every group string must be a key in checklistgroup; otherwise get returns null and this
        // call throws NullPointerException. Groups with equal text share one child list.
        return this.checklistgroup.get(this.groups.get(groupPosition)).get(childPosition);
    }

    /**
     * Holt die ID eines Kindes basierend auf dem Index
     * @param groupPosition Gruppen ID
     * @param childPosition Kind ID
     * @return Gibt einfach nur die ID zurück
     */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Child ids are only unique within their group, which is why hasStableIds returns false.
        return childPosition;
    }

    /**
     * Erzeugt das Element innerhalb der Liste
     * @param groupPosition Gruppen Position
     * @param childPosition Kind Position
     * @param isLastChild   Gibt an, ob es das letzte Kind der Gruppe ist
     * @param convertView   Wiederverwendbare View
     * @param parent        Die Elternansicht
     * @return Die View des Kindes
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final String child = (String) getChild(groupPosition, childPosition);

        // Inflate only when no recycled view is offered.
        if (convertView == null)
        {
            LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView             = inflator.inflate(R.layout.faq_list_item, null);
        }

        // Fades the child in over 750 ms on every bind, including recycled views.
        Animation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(750);
        convertView.startAnimation(alpha);

        TextView descriptionView = (TextView) convertView.findViewById(R.id.lblListItem);
        descriptionView.setText(child);

        return convertView;
    }

    /**
     * Liefert die Anzahl der Kinder einer Gruppe basierend auf der
     * Gruppen ID.
     * @param groupPosition Gruppen ID
     * @return Anzahl der Kinder der Gruppe
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Same precondition as getChild: the group text must be a key in checklistgroup.
        return this.checklistgroup.get(this.groups.get(groupPosition)).size();
    }

    /**
     * Holt den Wert einer Gruppe
     * @param groupPosition Gruppen ID
     * @return Gruppen
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        return this.groups.get(groupPosition);
    }

    /**
     * Holt die Anzahl der Gruppen innerhalb der Liste
     * @return Anzahl der Gruppen
     */
    @Override
    public int getGroupCount()
    {
        return this.groups.size();
    }

    /**
     * Holt die ID der Gruppe
     * @param groupPosition Gruppen Position
     * @return Die Gruppen ID
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        // The position serves as the id, so ids change whenever groups move.
        return groupPosition;
    }

    /**
     * Holt die View der Gruppe
     * @param groupPosition Gruppe Position
     * @param isExpanded    Wahrheitswert ob aufgeklappt oder nicht
     * @param convertView   Schicht in der Darstellung
     * @param parent        Die Elternansicht
     * @return Die View / Darstellung des Elements
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        String groupTitle = (String) getGroup(groupPosition);

        if (convertView == null)
        {
            LayoutInflater inflator = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView             = inflator.inflate(R.layout.faq_list_item_group, null);
        }

        TextView layoutGroup = (TextView) convertView.findViewById(R.id.lblListHeader);
        // Bold is set on every bind, so recycled group views always get it too.
        layoutGroup.setTypeface(null, Typeface.BOLD);
        layoutGroup.setText(groupTitle);

        return convertView;
    }

    /**
     * Gibt an, ob die IDs der Elemente stabil sind
     * @return false, IDs sind nicht stabil
     */
    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Kind Elemente der Liste sind selektierbar
     * @param groupPosition Bindet die Selektierbarkeit an die Gruppe
     * @param childPosition Bindet die Selektierbarkeit an das Kind
     * @return Wahrheitswert fuer Aussetzung der Selektierbarkeit
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }
}
