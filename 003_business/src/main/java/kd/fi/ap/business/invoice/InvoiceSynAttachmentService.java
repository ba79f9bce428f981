/*
 * Pulls invoice attachments from the invoice cloud into the form's "attachmentpanel" control.
 * synAttachment stores the collect parameter in a field and then takes one of two paths, chosen by
 * a config flag. The XH path parses the parameter's return data and appends only attachments whose
 * prefixed attachment number is not yet a panel uid. The AWS path queries attachment records by
 * the serial numbers in the return data, removes AWS-prefixed panel rows that are no longer
 * returned, and uploads the new ones. Both paths stage file content in the temp file cache and
 * hand row maps to the panel's upload.
 */
package kd.fi.ap.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.pojo.AttachData;
import kd.fi.ap.business.pojo.AttachmentData;
import kd.fi.ap.business.pojo.SimpleXhInvoiceVO;
import kd.fi.ap.enums.AttachTypeEnum;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.info.InvoiceAttachmentVo;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.action.InvoiceFilesAction;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.util.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:发票服务相关
 */
public class InvoiceSynAttachmentService {
    private static final Log logger = LogFactory.getLog(InvoiceSynAttachmentService.class);
    /**
     * Set by initParam on every synAttachment call and read by all the private methods, so those
     * methods depend on synAttachment having run first on this instance.
     */
    private InvoiceCollectParam collectParam;

    // 发票云小花 附件前缀
    private static final String UID_PREFIX_XH = "rc-upload-ix-";

    // AWS 附件前缀
    private static final String UID_PREFIX_AWS = "rc-upload-ia-";

    /**
     * 同步附件数据
     *
     * @param collectParam 采集模型
     */
    @ServiceInvokeLog
    public void synAttachment(InvoiceCollectParam collectParam) {
        // A null parameter returns before any view access, so no notification or refresh happens.
        if (collectParam == null) {
            return;
        }
        // Must precede both save paths because they read collectParam from the field, not from a
        // parameter.
        this.initParam(collectParam);
        // Only the exact config string "true" selects the XH path; any other value, including an
        // absent one, takes the AWS path. Any exception from either path, including duplicate-key
        // failures from Collectors.toMap, ends up in the catch below.
        try {
            // 发票云小花，同步发票附件
            if ("true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
                this.saveXHAttachData();
            } else {
                this.saveAWSAttachData();
            }


        } catch (Exception e) {
            // The exception message goes to the user as a tip, and the full stack trace goes to
            // the log.
            collectParam.getFormView().showTipNotification(e.getMessage());
            logger.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 从发票云拉取附件失败: ", e);
        } finally {
            // Runs even after a failure, so any removals or uploads already applied to the panel
            // are shown.
            collectParam.getFormView().updateView("attachmentpanel");
        }
    }

    /**
     * 传递缓存参数，若还需要其他数据，可在此处增加
     *
     * @param collectParam 请求采集对象
     */
    private void initParam(InvoiceCollectParam collectParam) {
        this.collectParam = collectParam;
    }

    /**
     * 保存小花的附件信息
     */
    private void saveXHAttachData() {

        logger.info("InvoiceAttachmentService saveXHAttachData begin ");

        // The return data must be a non-empty JSONObject; any other shape makes this path do
        // nothing.
        Object returnData = this.collectParam.getReturnData();
        IFormView view = this.collectParam.getFormView();
        IDataModel model = view.getModel();

        //根据返回的数据解析附件信息
        if (ObjectUtils.isEmpty(returnData) || !(returnData instanceof JSONObject)) {
            return;
        }
        logger.info("InvoiceAttachmentService saveXHAttachData begin to analysis json ");

        // 附件数据
        JSONObject importInvoiceReturnData = (JSONObject) returnData;
        String jsonString = importInvoiceReturnData.toJSONString();
        // Serialising to a string and parsing again binds the untyped JSON to SimpleXhInvoiceVO,
        // from which the attachment list is read.
        SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
        List<AttachData> attachDatas = simpleXhInvoiceVO.getAttachData();

        if (ObjectUtils.isEmpty(attachDatas)) {
            return;
        }

        // Without the panel control there is nowhere to append, so the method ends quietly.
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (filePanel == null) {
            return;
        }
        // 获取当前单据上已有的附件，根据uid做比较，uid不存在就append上去

        List<Map<String, Object>> attachmentRowDataInBill = filePanel.getAttachmentData();
        logger.info("InvoiceSynAttachmentService,同步附件-->当前单据上已有的附件信息:" + attachmentRowDataInBill);
        // 转换为List<AttachmentData>
        List<AttachmentData> attachmentDataInBill = JSON.parseArray(JSONArray.toJSONString(attachmentRowDataInBill), AttachmentData.class);
        Set<String> oldUids = attachmentDataInBill.stream().map(AttachmentData::getUid).collect(Collectors.toSet());

        // 获取UID，判断是否已存在，不存在就保存
        List<AttachData> needAppendAttachDatas = attachDatas.stream().filter(attachData -> !oldUids.contains(UID_PREFIX_XH + attachData.getAttachNo())).collect(Collectors.toList());
        logger.info("InvoiceSynAttachmentService,同步附件-->本次追加的附件:" + needAppendAttachDatas);

        // Capacity is sized to all fetched attachments, not just the ones to append.
        List<Map<String, Object>> newAttachmentDatas = new ArrayList<>(attachDatas.size());

        if (ObjectUtils.isEmpty(needAppendAttachDatas.size())) {
            return;
        }

        logger.info("InvoiceAttachmentService saveXHAttachData update bill attachments");

        // One timestamp is taken for the whole batch, so every new row gets the same lastModified
        // and createdate.
        long currentTimeMillis = System.currentTimeMillis();
        for (AttachData attachDataFromInvoiceCloud : needAppendAttachDatas) {
            AttachmentData attachmentDataForUpload = new AttachmentData();
            // The bill's primary key is stored as a string on each row.
            attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
            // 获取文件后缀名
            String attachmentName = attachDataFromInvoiceCloud.getAttachName();
            String attachUrl = attachDataFromInvoiceCloud.getAttachUrl();
            String type;
            // The extension is resolved from the URL, then from the file-service real path, then
            // from the attachment type. A URL with no dot in either last segment falls back to
            // AttachTypeEnum.
            if (StringUtils.isNotBlank(attachUrl)) {
                // The extension is taken from the last path segment of the URL when it has a dot,
                // then from that of the path resolved by the file service, and finally from the
                // attachment type. For example, a URL ending in "a.pdf" gives type "pdf".
                String urlPath = lastPathSegment(attachUrl);
                int lastIndexOfDot = urlPath.lastIndexOf('.');
                if (lastIndexOfDot >= 0) {
                    // 对于附件链接中有带文件类型后缀的场景
                    type = urlPath.substring(lastIndexOfDot + 1);
                } else {
                    String decodeUrl = lastPathSegment(FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(attachUrl));
                    lastIndexOfDot = decodeUrl.lastIndexOf('.');
                    if (lastIndexOfDot >= 0) {
                        type = decodeUrl.substring(lastIndexOfDot + 1);
                    } else {
                        type = AttachTypeEnum.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                    }
                }
            } else {
                type = AttachTypeEnum.getExtByType(attachDataFromInvoiceCloud.getAttachType());
            }
            attachmentDataForUpload.setType(type);
            // The suffix check is case-sensitive. With type "pdf", "inv" becomes "inv.pdf",
            // "inv.pdf" stays as is, and "inv.PDF" becomes "inv.PDF.pdf".
            if (!attachmentName.endsWith("." + type)) {
                //文件名没有附带后缀
                attachmentName = attachmentName + "." + type;
            }
            attachmentDataForUpload.setName(attachmentName);
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            // The whole file is read into memory so its byte length can serve as the size, and the
            // same bytes are then saved to the temp cache, whose full URL becomes the row's url.
            InputStream inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl());
            try {
                // 获取文件的byte[]，并得到大小
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 0x7530);
                attachmentDataForUpload.setUrl(filePath);
                attachmentDataForUpload.setSize(bytes.length);
            } catch (IOException e) {
                logger.error("InvoiceSynAttachmentService,", e);
                view.showErrorNotification(ResManager.loadKDString("从发票云拉取附件失败!", "AbstractImportInvoicePlugin_7", "fi-er-formplugin",
                        new Object[0]));
                // Returning here also skips the upload below, so none of the rows built earlier in
                // this batch reach the panel.
                return;
            }
            attachmentDataForUpload.setClient("web");
            // 使用附件编号构建uid，前缀统一
            attachmentDataForUpload.setUid(UID_PREFIX_XH + attachDataFromInvoiceCloud.getAttachNo());
            attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
            attachmentDataForUpload.setStatus("success");
            attachmentDataForUpload.setLastModified(currentTimeMillis);
            attachmentDataForUpload.setCreatedate(currentTimeMillis);
            // JSON.toJSON turns the bean into a JSONObject, which serves as the map that upload
            // expects.
            newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
        }
        filePanel.upload(newAttachmentDatas);

        logger.info("InvoiceAttachmentService saveXHAttachData end ");

    }

    /**
     * 保存附件信息到单据的附件列表中
     */
    private void saveAWSAttachData() {
        logger.info("InvoiceAttachmentService saveAWSAttachData begin ");
        IFormView view = this.collectParam.getFormView();
        // The current bill entity is passed to the attachment query.
        DynamicObject dataEntity = view.getModel().getDataEntity();

        // 获取发票附件信息列表
        List<InvoiceAttachmentVo> invoiceAttachments = getTempInvoiceAttachments(dataEntity);
        if (ObjectUtils.isEmpty(invoiceAttachments)) {
            logger.info("InvoiceSynAttachmentService 同步附件-->结束,没有附件数据");
            return;
        }
        // 过滤出invoiceAttachments中有效的附件信息。
        invoiceAttachments = invoiceAttachments.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(invoiceAttachments)) {
            logger.info("InvoiceSynAttachmentService 同步附件-->结束,没有附件数据");
            return;
        }

        // 将发票传回来的附件id加一个唯一的前缀以作区分
        invoiceAttachments.forEach(e -> e.setSerialNo(UID_PREFIX_AWS + e.getSerialNo()));
        // 生成key为附件编号，value为附件信息的map
        Map<String, InvoiceAttachmentVo> invoiceAttachmentsMap = invoiceAttachments.stream().collect(Collectors.toMap(InvoiceAttachmentVo::getSerialNo, e -> e));
        // 获取到单据上已有的附件
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
        logger.info("InvoiceSynAttachmentService 同步附件-->单据上原有的附件," + billAttachmentData);
        // 到单据上原有附件中过滤出自己创建的附件信息。生成key为附件的uid，value为附件信息的map
        Map<String, Map<String, Object>> billAttachmentMap = billAttachmentData.stream().filter(e -> e != null && StringUtils.startsWith((String) e.get("uid"), UID_PREFIX_AWS)).collect(Collectors.toMap(e -> (String) e.get("uid"), e -> e));
        // 要寻找需要在单据中新增的附件和需要删除的附件。需要新增的附件在invoiceAttachmentsMap中，需要删除的附件在billAttachmentMap中

        Set<String> uids = new HashSet<>(billAttachmentMap.keySet());
        Set<String> invoiceAttachmentSerialNos = new HashSet<>(invoiceAttachmentsMap.keySet());
        // 以invoiceAttachmentSerialNos为标准去删除billAttachmentMap中的元素。剩下的就是需要删除的附件
        invoiceAttachmentSerialNos.forEach(billAttachmentMap::remove);
        logger.info("InvoiceSynAttachmentService 同步附件-->单据上需删除掉的附件," + billAttachmentMap);
        // 删除附件
        billAttachmentMap.values().forEach(filePanel::remove);

        // 以uids为标准去删除invoiceAttachmentsMap中的元素。剩下的就是需要新增的附件
        uids.forEach(invoiceAttachmentsMap::remove);
        logger.info("InvoiceSynAttachmentService 同步附件-->本次追加的附件:" + invoiceAttachmentsMap);
        // 将需要新增的附件信息转为为filePanel.upload()需要的格式，格式为List<Map<String, Object>>
        Iterator<Map.Entry<String, InvoiceAttachmentVo>> iterator = invoiceAttachmentsMap.entrySet().iterator();
        List<Map<String, Object>> newAttachments = new ArrayList<>(invoiceAttachmentsMap.size());
        while (iterator.hasNext()) {
            Map.Entry<String, InvoiceAttachmentVo> invoiceAttachment = iterator.next();
            InvoiceAttachmentVo attachment = invoiceAttachment.getValue();
            Map<String, Object> invoiceAttachmentMap = buildInvoiceAttachmentMap(attachment);
            // Null or empty maps from a failed download are left out, and the rest of the batch
            // still uploads.
            if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                newAttachments.add(invoiceAttachmentMap);
            }
        }
        // upload is called even when the list is empty.
        filePanel.upload(newAttachments);
        logger.info("InvoiceAttachmentService saveAWSAttachData end ");
    }

    /**
     * 将 InvoiceAttachmentVo 转换为 filePanel.upload() 需要的格式
     */
    private Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        // The helper returns a map holding the stream under "in" and its length under "size". A
        // null map yields an empty map and a null stream yields null, and the caller drops both.
        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
        if (urlData == null) {
            return new HashMap<>(8);
        }
        InputStream attachStream = (InputStream) urlData.get("in");
        if (attachStream == null) {
            return null;
        }
        Long size = (Long) urlData.get("size");
        logger.info(String.format("urlData size: %d", size));

        try {
            // A missing or non-positive size falls back to available(), which may report fewer
            // bytes than the full content. If this fails, the size keeps its previous value and
            // the error is only logged.
            size = (size == null || size <= 0) ? (long) attachStream.available() : size;
            logger.info(String.format("attachStream.available() : %d", attachStream.available()));
        } catch (Exception e) {
            logger.info("发票集成,文件大小获取失败" + e.getMessage());
        }

        String fileName = attachment.getOriginalFileName();
        // The original file name is used when present. Otherwise the attachment name, or
        // "default", is used, and an extension from the attachment type is added only if the name
        // has no dot.
        if (StringUtils.isBlank(fileName)) {
            fileName = StringUtils.defaultIfBlank(attachment.getAttachmentName(), "default");
            String attType = attachment.getAttachmentType();
            int lastIndexOfDot = fileName.lastIndexOf('.');
            if (lastIndexOfDot < 0 && StringUtils.isNotBlank(attType)) {
                fileName = fileName + "." + AttachTypeEnum.getExtByType(attType);
            }
        }

        // The stream is consumed into the temp file cache, and the returned full URL becomes the
        // row url.
        String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, attachStream, 3000);

        // If the size is still unknown, the saved file is read back through the file service to
        // count its bytes. A read error sets the size to 1024.
        if (size == null || size <= 0) {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = attachmentFileService.getInputStream(filePath);
            try {
                // 获取到文件的大小，放入附件中
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                size = (long) bytes.length;
                logger.info(String.format("FileServiceFactory.getAttachmentFileService() file size : %d", size));
            } catch (IOException e) {
                logger.error("获取附件文件大小失败", e);
                size = 1024L;
            }
        }

        // This uid is the prefixed serial number, which lets the next sync match the row in
        // billAttachmentMap.
        String uid = attachment.getSerialNo();
        Map<String, Object> filePanelMap = new HashMap<>(8);

        filePanelMap.put("name", fileName);
        filePanelMap.put("size", size);
        // TODO 完善具体类型
        filePanelMap.put("type", "pdf");
        filePanelMap.put("status", "success");
        filePanelMap.put("url", filePath);
        filePanelMap.put("uid", uid);
        filePanelMap.put("description", attachment.getRemark());
        return filePanelMap;
    }


    /**
     * The last segment of a URL's path, without its scheme and host, query or fragment.
     */
    private static String lastPathSegment(String url) {
        String urlPath = StringUtils.substringBefore(StringUtils.substringBefore(url, "?"), "#");
        int schemeEnd = urlPath.indexOf("://");
        if (schemeEnd >= 0) {
            int pathStart = urlPath.indexOf('/', schemeEnd + 3);
            urlPath = pathStart >= 0 ? urlPath.substring(pathStart) : "";
        }
        return urlPath.substring(urlPath.lastIndexOf('/') + 1);
    }

    /**
     * 获取发票附件信息列表
     *
     * @param dataEntity 以当前单据为数据实体，查询关联附件信息
     * @return 发票附件信息列表
     */
    private List<InvoiceAttachmentVo> getTempInvoiceAttachments(DynamicObject dataEntity) {
        // On this path the return data is read as a string map whose "msg" entry holds
        // comma-separated serial numbers. For example, "A,B,A" gives {A, B}. The parts are not
        // trimmed.
        Map<String, String> returnData = this.collectParam.getReturnData();
        String serialNosStr = returnData.get("msg");
        Set<String> serialNos = Arrays.stream(serialNosStr.split(",")).collect(Collectors.toSet());
        InvoiceFilesAction filesAction = new InvoiceFilesAction(dataEntity, serialNos);
        // The action's result is parsed as JSON. Only errcode "0000" with a non-null "data" array
        // produces records; every other outcome returns an empty list, which makes the caller stop
        // early.
        String exectureResult = filesAction.execute();
        JSONObject resultJson = JSON.parseObject(exectureResult);
        List<InvoiceAttachmentVo> attachments = new ArrayList<>(8);
        if (resultJson != null && "0000".equals(resultJson.getString("errcode"))) {
            JSONArray attachmentJSonArray = resultJson.getJSONArray("data");
            if (attachmentJSonArray == null) {
                return attachments;
            }
            attachments = JSON.parseArray(attachmentJSonArray.toJSONString(), InvoiceAttachmentVo.class);
        }
        return attachments;
    }
}
