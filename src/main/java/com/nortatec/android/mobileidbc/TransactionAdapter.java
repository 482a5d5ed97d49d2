/*
 * Supplies the transaction list's rows. Each row is a new horizontal LinearLayout: a divider, one
 * equal-width text column per result type with that type's state, then optional Name and Date
 * columns, then a closing divider. The owner sets the column settings as plain fields before the
 * list draws. updateData copies the list, so later additions or removals in the caller's list show
 * only after updateData runs again. The Transaction objects themselves are shared.
 */
package com.nortatec.android.mobileidbc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction list's rows, in the columns MainActivity.doScreenSetup heads: per result type its state,
 * then Name unless hidden, then Date when shown, with the same dividers.
 */
public class TransactionAdapter extends BaseAdapter {
    /**
     * Width in pixels of each grey divider.
     */
    private static final int DIVIDER_WIDTH = 4;
    private final Context m_oContext;
    private List<Transaction> m_oTransactions = new ArrayList<Transaction>();
    private int m_iNumResultTypes = 0;
    private String[] m_sResultTypes = new String[0];
    private boolean m_bHideNameColumn = false;
    private boolean m_bShowDateColumn = false;

    public TransactionAdapter(Context oContext, List<Transaction> oTransactions) {
        m_oContext = oContext;
        updateData(oTransactions);
    }

    public void updateData(List<Transaction> oTransactions) {
        // A new list with the same Transaction objects.
        m_oTransactions = new ArrayList<Transaction>(oTransactions);
    }

    public void setNumResultTypes(int iValue) { m_iNumResultTypes = iValue; }
    public void setResultTypes(String[] sValue) { m_sResultTypes = sValue; }
    public void setHideNameColumn(boolean bValue) { m_bHideNameColumn = bValue; }
    public void setShowDateColumn(boolean bValue) { m_bShowDateColumn = bValue; }

    @Override
    public int getCount() { return m_oTransactions.size(); }

    @Override
    public Object getItem(int iPosition) { return m_oTransactions.get(iPosition); }

    /**
     * Ids are positions, so they change whenever the list order changes.
     */
    @Override
    public long getItemId(int iPosition) { return iPosition; }

    private void addDivider(LinearLayout oRow) {
        View oDivider = new View(m_oContext);
        oDivider.setLayoutParams(new LinearLayout.LayoutParams(DIVIDER_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
        oDivider.setBackgroundColor(Color.LTGRAY);
        oRow.addView(oDivider);
    }

    private TextView addColumn(LinearLayout oRow, String sText, int iColor) {
        TextView oText = new TextView(m_oContext);
        // Zero width with weight 1 splits the row's width evenly among all text columns.
        LinearLayout.LayoutParams oParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        oParams.weight = 1;
        oText.setLayoutParams(oParams);
        oText.setText(sText);
        oText.setTextColor(iColor);
        // Vertical padding in pixels.
        oText.setPadding(0, 16, 0, 16);
        oRow.addView(oText);
        return oText;
    }

    @Override
    public View getView(int iPosition, View oConvertView, ViewGroup oParent) {
        // oConvertView is not reused; every call builds new views.
        Transaction oTransaction = m_oTransactions.get(iPosition);
        LinearLayout oRow = new LinearLayout(m_oContext);
        oRow.setOrientation(LinearLayout.HORIZONTAL);

        addDivider(oRow);
        for (int i = 0; i < m_iNumResultTypes; i++) {
            TextView oState;
            // An unsent transaction shows the same Error or Sending text in every column, based on
            // its overall error flag, without reading the per-type arrays.
            if (!oTransaction.getSent()) {
                oState = addColumn(oRow, oTransaction.getError() ? "Error" : "Sending", oTransaction.getError() ? Color.MAGENTA : Color.GRAY);
            } else if (!oTransaction.getResultTypeSuccess()[i]) {
                oState = addColumn(oRow, "Error", Color.MAGENTA);
            } else if (oTransaction.getPending()[i]) {
                oState = addColumn(oRow, "Pending", Color.GRAY);
            } else if (oTransaction.getNumPossibleHits()[i] > 0) {
                oState = addColumn(oRow, "Possible Hit (" + oTransaction.getNumPossibleHits()[i] + ")", Color.rgb(230, 120, 0));
            } else if (oTransaction.getNumHits()[i] > 0) {
                oState = addColumn(oRow, "HIT (" + oTransaction.getNumHits()[i] + ")", Color.RED);
            } else {
                oState = addColumn(oRow, "No Hit", Color.rgb(0, 140, 0));
            }
            // A new hit makes every state column of the row bold.
            if (oTransaction.getNewHit()) {
                oState.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // Dividers go only between state columns. With 2 types and the Name column shown, the
            // row reads divider, state, divider, state, divider, name, divider.
            if (i < m_iNumResultTypes - 1) {
                addDivider(oRow);
            }
        }
        if (!m_bHideNameColumn) {
            addDivider(oRow);
            addColumn(oRow, oTransaction.getName(), Color.BLACK);
        }
        if (m_bShowDateColumn) {
            addDivider(oRow);
            // The pattern gives month, day and 24-hour time, without the year.
            addColumn(oRow, DateFormat.format("M/d HH:mm", oTransaction.getDTCaptured()).toString(), Color.BLACK);
        }
        addDivider(oRow);
        return oRow;
    }
}
