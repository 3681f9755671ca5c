/*
 * Wraps a context and a document URI that points at a tree URI's root document.
 */
package com.renvodex.v4_minify.c;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public class TreeDocumentFile {

    public Context context;

    public Uri documentUri;

    public TreeDocumentFile(TreeDocumentFile parent, Context context, Uri documentUri) {
        this.context = context;
        this.documentUri = documentUri;
    }

    public static TreeDocumentFile fromTreeUri(Context context, Uri treeUri) {
        // DocumentsContract tree URIs need API 21, so older devices get null, which callers must
        // handle.
        if (Build.VERSION.SDK_INT >= 21) {
            // Turns the tree's root document ID into a document URI under the same tree.
            return new TreeDocumentFile(null, context,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri,
                            DocumentsContract.getTreeDocumentId(treeUri)));
        } else {
            return null;
        }
    }
}
