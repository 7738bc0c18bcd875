/*
 * Extends emxGroupProxyBase_mxJPO without adding behavior; both constructors simply invoke
 * base-class constructors.
 */
import matrix.db.Context;

public class emxGroupProxy_mxJPO extends emxGroupProxyBase_mxJPO {

    public emxGroupProxy_mxJPO() {
    }

    public emxGroupProxy_mxJPO(Context context, String[] args) throws Exception {
        super(context, args);
    }

}
