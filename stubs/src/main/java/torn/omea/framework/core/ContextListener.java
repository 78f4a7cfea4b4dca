// Stand-in for the torn framework's ContextListener: told of every commit and of the context's connection state.
package torn.omea.framework.core;

import torn.omea.framework.transaction.TransactionNotice;

public interface ContextListener {

    void transactionCommited(TransactionNotice notice);

    void contextClosed();

    void contextOpened();
}
