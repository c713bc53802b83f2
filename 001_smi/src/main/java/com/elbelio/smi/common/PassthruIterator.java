package com.elbelio.smi.common;

import javax.wbem.WBEMException;

/**
 * Hands what is added to it on to another iterator, without finishing that one: done() here is
 * ignored, so several producers (one per device) can feed one target that its owner finishes
 * once. Failures and closing are passed through.
 *
 * @param <E> the item type of the target
 */
public class PassthruIterator<E> extends CustomCloseableIterator<E> {

    private final CustomCloseableIterator<?> target;

    public PassthruIterator(CustomCloseableIterator<?> target) {
        this.target = target;
    }

    @Override
    public void add(Object item) {
        target.add(item);
    }

    /** One producer finished; the target stays open for the others. */
    @Override
    public void done() {
    }

    @Override
    public void setException(WBEMException e) {
        target.setException(e);
    }

    @Override
    public boolean isClosed() {
        return target.isClosed();
    }

    @Override
    public void close() {
        target.close();
    }
}
