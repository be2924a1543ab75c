/*
 * Base for report list rows: subclasses fill their view from a ReportItem in bind().
 */
package nl.elletec.routeradar.report.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseReportViewHolder extends RecyclerView.ViewHolder {
    BaseReportViewHolder(final View theView) {
        super(theView);
    }

    protected abstract void bind(ReportItem theItem);
}
