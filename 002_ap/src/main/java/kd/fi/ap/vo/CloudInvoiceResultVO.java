package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * Holds two lists of invoice serial numbers, the ones not saved and the ones removed, and derives
 * from them the unsaved numbers that were not removed.
 */
public class CloudInvoiceResultVO implements Serializable {
    private static final long serialVersionUID = -8333148419362640110L;
    /**
     * 未入库
     */
    private List<String> unSaveSerialNos = new ArrayList<>(64);

    private List<String> hasRemoveSerialNos = new ArrayList<>(64);


    public List<String> getHasRemoveSerialNos() {
        return hasRemoveSerialNos;
    }

    public void setHasRemoveSerialNos(List<String> hasRemoveSerialNos) {
        this.hasRemoveSerialNos = hasRemoveSerialNos;
    }

    public List<String> getUnSaveSerialNos() {
        return unSaveSerialNos;
    }

    public void setUnSaveSerialNos(List<String> unSaveSerialNos) {
        this.unSaveSerialNos = unSaveSerialNos;
    }

    public List<String> getHasExistInvoices() {

        // When both lists have the same size, an empty list returns at once without comparing
        // entries.
        if (unSaveSerialNos.size() == hasRemoveSerialNos.size())
            return new ArrayList<>(2);

        // Works on a copy, so unSaveSerialNos itself stays unchanged.
        List<String> hasExistInvoices = new ArrayList<>(unSaveSerialNos);

        for (String savedSerialNo : hasRemoveSerialNos) {
            // List.remove drops only the first equal entry: [A, B, C] less [B] gives [A, C].
            hasExistInvoices.remove(savedSerialNo);
        }
        return hasExistInvoices;
    }


    public boolean isEmpty() {
        // True only when ObjectUtils.isEmpty holds for both lists.
        return ObjectUtils.isEmpty(unSaveSerialNos) && ObjectUtils.isEmpty(hasRemoveSerialNos);
    }

    @Override
    public String toString() {
        return "CloudInvoiceResultVO{" +
                "unSaveSerialNos=" + unSaveSerialNos +
                ", hasRemoveSerialNos=" + hasRemoveSerialNos +
                '}';
    }
}
