/*
 * Edits an aging group whose entry rows hold consecutive day ranges. Each row has a start day, an
 * end day and a "days and more" switch. Every edit to one of these rebuilds that row's e_section
 * label and checks it against the previous row. Save re-validates the whole entry with
 * sectionValidator, then passes the use organization id to the operation. Adding a row is refused
 * after a switched-on row; once a row is added, its start day is seeded from the previous end day.
 * The rules kept are that each start day equals the previous end day plus one, and only the last
 * row may be open-ended.
 */
package kd.fi.ap.formplugin.aginggroup;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 应付计提账龄组编辑页面
 *
 */
public class ApAccrualAgingEdit extends AbstractBasePlugIn {

    // region 事件

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is used. Its row index picks the entry row, and -1
        // means a header field changed.
        int currentIndex = changeData[0].getRowIndex();
        // 选中单据头，则不进行处理
        if (currentIndex == -1) {
            return;
        }

        // All three values are read after the change, so the edited field already holds its new
        // value.
        boolean isdaymore = (boolean) this.getModel().getValue("e_isdaymore", currentIndex);
        int startday = (int) this.getModel().getValue("e_startday", currentIndex);// 起始天数
        int endday = (int) this.getModel().getValue("e_endday", currentIndex);// 截止天数
        switch (key) {
            case "e_isdaymore":
                // 改成是：
                if (isdaymore) {
                    // 当前行,只能是最后一行
                    int entryCount = this.getModel().getEntryRowCount("entry");
                    // Switching on is allowed only on the last row. For example, with 3 rows,
                    // switching on at index 1 gives 3 != 2, which shows the error and returns
                    // before the end day or label is touched.
                    if (entryCount != currentIndex + 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("打开天以上开关的行必须是最后一行。",
                            "ApAccrualAgingEdit_0", "fi-ap-formplugin", new Object[0]));
                        return;
                    }
                    // An open-ended row has no end day, so it is set to 0.
                    this.getModel().setValue("e_endday", 0, currentIndex);

                    // The label becomes "N天以上" from the start day, for example 91 gives "91天以上"; a
                    // start day of 0 gives an empty label.
                    if (startday != 0) {
                        String section = ResManager.loadKDString("%s天以上", "ApAccrualAgingEdit_3",
                            "fi-ap-formplugin", new Object[] {startday});
                        this.getModel().setValue("e_section", section, currentIndex);
                    } else {
                        this.getModel().setValue("e_section", "", currentIndex);
                    }
                    // 改成false,设定区间信息
                } else {
                    // When switched off, the label is rebuilt as a range. The format is loaded as
                    // a resource and filled by String.format, for example start 31 and end 60 give
                    // "31-60天".
                    if (endday != 0) {
                        String section = String.format(
                            ResManager.loadKDString("%1$s-%2$s天", "ApAccrualAgingEdit_4", "fi-ap-formplugin",
                                new Object[] {}),
                            startday, endday);
                        this.getModel().setValue("e_section", section, currentIndex);
                    } else {
                        this.getModel().setValue("e_section", "");
                    }
                }
                break;
            case "e_startday":// 区间信息
                // 1.校验当前行起始天数与上一行的截止天数;2.需要更新当前行区间

                // 上一行索引
                int lastRowIndex = currentIndex - 1;
                // 当前行序号，用于界面提示
                int currentRowSeq = currentIndex + 1;
                // The first row has no predecessor, so both continuity checks are skipped for it.
                if (lastRowIndex >= 0) {
                    int lastRowEndday = (int) this.getModel().getValue("e_endday", lastRowIndex);
                    // 上一行未填写截止天数
                    if (lastRowEndday == 0) {
                        this.getView()
                            .showErrorNotification(ResManager.loadKDString("请先填写上一行截止天数。",
                                "ApAccrualAgingEdit_1", "fi-ap-formplugin", new Object[0]));
                        // Without a previous end day, continuity cannot be checked, so the entered
                        // start day is cleared to 0.
                        this.getModel().setValue("e_startday", 0, currentIndex);
                        return;
                    }

                    // 填写起始天数与上一行截止天数不衔接
                    int currentInputStartDay = lastRowEndday + 1;
                    // For example, a previous end day of 30 requires a start of 31. Entering 35
                    // shows the error and writes 31 into the field instead.
                    if (startday != currentInputStartDay) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("第%s行，本行设置的起始天数应与上一行截止天数衔接。", "ApAccrualAgingEdit_2",
                                "fi-ap-formplugin", new Object[] {currentRowSeq}));
                        this.getModel().setValue("e_startday", currentInputStartDay, currentIndex);
                        return;
                    }
                }

                // 当前行打开开关
                if (isdaymore) {
                    // 设置区间信息
                    String section = ResManager.loadKDString("%s天以上", "ApAccrualAgingEdit_3", "fi-ap-formplugin",
                        new Object[] {startday});
                    // For an open-ended row, the label depends only on the start day.
                    this.getModel().setValue("e_section", section, currentIndex);
                } else {
                    // 设置区间信息
                    if (endday != 0) {
                        // The range label is written only once an end day exists; with end day 0
                        // the old label stays.
                        String section = String.format(
                            ResManager.loadKDString("%1$s-%2$s天", "ApAccrualAgingEdit_4", "fi-ap-formplugin",
                                new Object[] {}),
                            startday, endday);
                        this.getModel().setValue("e_section", section, currentIndex);
                    }
                }
                break;
            // The label is rebuilt only for a nonzero end day, so clearing the end day leaves the
            // previous label in place.
            case "e_endday":
                // 区间信息
                if (endday != 0) {
                    // 设置区间信息
                    String section = String.format(
                        ResManager.loadKDString("%1$s-%2$s天", "ApAccrualAgingEdit_4", "fi-ap-formplugin",
                            new Object[] {}),
                        startday, endday);
                    this.getModel().setValue("e_section", section, currentIndex);
                }

                // 校验需要判断当前行开关未开启
                if (endday <= startday && !isdaymore) {
                    // This only warns, and the value stays. The rule is that the end day must
                    // exceed the start day unless the row is open-ended, for example start 31 and
                    // end 31 warns. sectionValidator rejects it at save.
                    this.getView().showErrorNotification(ResManager.loadKDString("第%s行，截止天数应大于起始天数。",
                        "ApAccrualAgingEdit_5", "fi-ap-formplugin", new Object[] {currentIndex + 1}));
                }
                break;
            default:
                break;
        }

    }

    // endregion

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key chooses between save validation and the newentry guard; other
        // operations pass unchanged.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("save".equals(key)) {
            // 区间校验
            this.sectionValidator();
            // This is reached only if sectionValidator did not throw, since its KDBizException
            // aborts the save. The use organization id then goes to the operation as a string
            // option variable.
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
            Long useOrgId = useOrg.getLong("id");
            op.getOption().setVariableValue("useorg", useOrgId.toString());
        } else if ("newentry".equals(key)) {
            int entryCount = this.getModel().getEntryRowCount("entry");
            // An empty entry has no last row to inspect, so a first row can always be added.
            if (entryCount == 0) {
                return;
            }
            int lastRowIndex = entryCount - 1;
            boolean isDaymore = (boolean) this.getModel().getValue("e_isdaymore", lastRowIndex);
            // Throwing aborts newentry, which keeps an open-ended row last.
            if (isDaymore) {
                throw new KDBizException(ResManager.loadKDString("打开天以上开关的行必须是最后一行。", "ApAccrualAgingEdit_0",
                    "fi-ap-formplugin", new Object[0]));
            }
        }

    }

    // region help

    private void sectionValidator() {
        // 作用范围分录行数
        int entryCount = this.getModel().getEntryRowCount("entry");
        // for循环，获取分录中的每一行数据,取出最后一行是否是多天开关，只能是最后一行才可以是打开天以上的状态
        for (int i = 0; i < entryCount; i++) {
            // A switched-on row is exempt from the range checks. It fails only when it is not last
            // and the next row's label is non-null.
            boolean isdaymore = (boolean) this.getModel().getValue("e_isdaymore", i);
            if (isdaymore) {
                // The lookup at i + 1 is made only when a later row exists.
                if (i < entryCount - 1) {
                    // 打开开关的行之后还有区间信息，不能保存
                    String section = (String) this.getModel().getValue("e_section", i + 1);
                    if (section != null) {
                        throw new KDBizException(ResManager.loadKDString("打开天以上开关的行必须是最后一行。",
                            "ApAccrualAgingEdit_0", "fi-ap-formplugin", new Object[0]));
                    }
                }
            } else {
                // For example, rows (1,30) and (31,60) pass: 30 > 1, and the next start 31 equals
                // 30+1. Messages number rows from 1, with i+1 for this row and i+2 for the next.
                int startday = (int) this.getModel().getValue("e_startday", i);// 起始天数
                int endday = (int) this.getModel().getValue("e_endday", i);// 截止天数
                // 截止天数不大于起始天数不能保存
                if (endday <= startday) {
                    throw new KDBizException(ResManager.loadKDString("第%s行，截止天数应大于起始天数。", "ApAccrualAgingEdit_5",
                        "fi-ap-formplugin", new Object[] {i + 1}));
                }
                // 后一行的起始天数，要等于前一行的截止天数+1
                if (i != entryCount - 1) {
                    int nextRowStartDay = (int) this.getModel().getValue("e_startday", i + 1);
                    if (nextRowStartDay != endday + 1) {
                        throw new KDBizException(ResManager.loadKDString("第%s行，本行设置的起始天数应与上一行截止天数衔接。",
                            "ApAccrualAgingEdit_2", "fi-ap-formplugin", new Object[] {i + 2}));
                    }
                }
            }
        }
    }

    // endregion

    /**
     * 当点击新增行的时候， 新行获取上一行截止天数+1 作为起始天数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("newentry".equals(key)) {

            // 分录行数
            int entryCount = this.getModel().getEntryRowCount("entry");
            // A single row is the first row, so there is no previous end day to copy.
            if (entryCount == 1) {
                return;
            }
            // 上一行的截止天数
            int lastRowEndday = (int) this.getModel().getValue("e_endday", entryCount - 2);
            if (lastRowEndday != 0) {
                this.getModel().setValue("e_startday", lastRowEndday + 1, entryCount - 1);
            }
        }
    }

}
