// Stand-in for the platform's listener on the end of a transaction.
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
