/*
 * Shows an editable bookmark title for the book passed in the "BookInfo" argument and, on save,
 * stores it as a page-specific bookmark in shared preferences. The button callbacks reuse the
 * BookInfo and EditText captured when the dialog was built.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class BookmarkDialog extends DialogFragment {
    View BookmarkView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The caller must supply a BookInfoClass under the "BookInfo" argument key, because the
        // field reads below depend on it.
        final BookInfoClass BookInfo = (BookInfoClass) this.getArguments().getSerializable("BookInfo");

        // Pass null as the parent view because its going in the dialog layout
        this.BookmarkView = inflater.inflate(R.layout.bookmark, null);
        int NoBooks = ((MyActivity) getActivity()).getApp().NoBooks;

        final EditText ET = (EditText) BookmarkView.findViewById(R.id.bookmark_title);
        // An existing mark title is shown as is; otherwise the default is a fixed label and the
        // page number, prefixed by the book title and a dash when more than one book exists.
        if (BookInfo.MarkTitle!=null && !BookInfo.MarkTitle.equals(""))
        	ET.setText(BookInfo.MarkTitle);
        else
	       ET.setText((NoBooks>1?(BookInfo.Title + " - "):"")+"صفحه "+BookInfo.BookPageNo);
        builder.setView(BookmarkView)
                // Add action buttons
               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                   @Override
					public void onClick(DialogInterface dialog, int id) {
                	   // The Mark prefix with PageKey true stores the bookmark under BookKey@page,
                	   // so bookmarks on different pages do not overwrite each other.
                	   BookInfo.SetSharedBookList ((MyActivity) getActivity(),"Mark",ET.getText().toString(),true);
                	   BookmarkDialog.this.dismiss();
                	   Toast.makeText(getActivity(), R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
					public void onClick(DialogInterface dialog, int id) {
                	   BookmarkDialog.this.dismiss();
                   }
               });
        return builder.create();
    }
}
