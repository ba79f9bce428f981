/*
 * Handles a coordinated invoice message held in the request context's "invoiceparam" map, and acts
 * on its invoice status. For a normal status, it checks the org's AP switch and downloads the
 * invoice by number using the buyer tax number from the org's invoice cloud config. It then
 * re-queries full details by the first result's serial number and generates AP invoices through
 * InvoiceCloudHelper. For a voided or red-reversed status, it strips matching invoice entries from
 * payable bills sourced from the related receivable bills, then updates the matching ap_invoice
 * records. Every path returns null.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.piaozone.InvoiceCloudHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

public class InvoiceCoordinationService extends BaseECService implements IdempotentService {
	/**
	 * These three codes are compared against the message's "invoicestatus"; any other status,
	 * including null, matches no branch and the method returns null without changes.
	 */
	private static final String RIGHTSTATUS = "0";// 正常
	private static final String CANCELSTATUS = "6";// 已作废
	private static final String REDROCKSTATUS = "3";// 红冲
	public static final String APPID = "+HKZHSKFXOX";// 应用id
	protected static final Log logger = LogFactory.getLog(InvoiceCoordinationService.class);

	/**
	 * 目前采用电子票号查询发票详情的方式
	 */
	private QueryInvoiceDetailInfo buildQueryInvoiceDetail(DynamicObject org, String serialNosStr) {
		// Both the tax number and company name come from the invoice cloud config of the org's own
		// id, so the detail query runs as that org.
		InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org.getLong("id"));
		QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
		info.setTaxNo(config.getTaxRegnum());
		info.setSerialNo(serialNosStr);
		info.setCompanyName(config.getFirmname());
		info.setOrgId(org.getLong("id"));
		info.setBxdKey(null);
		return info;
	}

	@Override
	public IdempotentProperties getIdempotentProperties(Object reqContext, Object paramCtx) {
		// Idempotency properties come from the shared default generator, keyed on this class's
		// name and the request context.
		return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), reqContext);
	}

	@Override
	protected DtxResponse doExecute(Object reqContext, Object paramCtx) throws Exception {
		CommonParam ecParam = (CommonParam) reqContext;
		Map<String, Object> invoiceParam = (Map<String, Object>) ecParam.get("invoiceparam");
		// An empty parameter map is logged and treated as nothing to do.
		if (invoiceParam.size() == 0) {
			logger.info("invoiceparam is empty");
			return null;
		}
		logger.info("协同的发票信息为：" + invoiceParam);
		String invoiceStatus = (String) invoiceParam.get("invoicestatus");
		if (RIGHTSTATUS.equals(invoiceStatus)) {
			Long orgId = (Long) invoiceParam.get("orgid");
			// When the org's ap_023 parameter is false, the message is ignored and no invoice is
			// generated.
			boolean isCoorDinate = SystemParameterHelper.getAPBooleanParam(orgId, "ap_023");
			logger.info("组织" + orgId + "内部往来自动收票开关为:" + isCoorDinate);
			if (!isCoorDinate)
				return null;
			DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
			InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
			String buyerTaxNo = config.getTaxRegnum();
			List<InvoiceVO> invoiceVOs = new ArrayList<>();
			// The buyer tax number is added to the same incoming map so the download call sees it
			// with the other message fields; invDownloadByNo fills invoiceVOs in place.
			invoiceParam.put("buyerTaxNo", buyerTaxNo);
			APIHelper.invDownloadByNo(invoiceParam, invoiceVOs);
			// 调用API获取发票详情
			if (!invoiceVOs.isEmpty()) {
				// Only the first downloaded invoice's serial number is used, and the list is
				// replaced by the detail query result, so genInvoice receives detail records
				// rather than download results.
				String serialNo = invoiceVOs.get(0).getSerialNo();
				QueryInvoiceDetailInfo queryInvoiceDetail = buildQueryInvoiceDetail(org, serialNo);
				invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
			}

			if (!invoiceVOs.isEmpty()) {
				// The helper is bound to the org's primary key and the message's biztype, and the
				// invoices are generated with the "coordination" tag.
				InvoiceCloudHelper helper = new InvoiceCloudHelper((Long) org.getPkValue(),
						(String) invoiceParam.get("biztype"));
				helper.setAppId(APPID);
				helper.genInvoice(invoiceVOs, "coordination");
			}
		} else if (CANCELSTATUS.equals(invoiceStatus) || REDROCKSTATUS.equals(invoiceStatus)) {
			logger.info("发票状态为：" + invoiceStatus);
			String invoiceCode = (String) invoiceParam.get("invoicecode");
			String invoiceNo = (String) invoiceParam.get("invoiceno");
			List<Long> finArBillIds = (List<Long>) invoiceParam.get("finarbillids");
			// Only receivable bills flagged relationpay count; if none of the given ids qualifies,
			// nothing is changed.
			DynamicObjectCollection finarBills = QueryServiceHelper.query("ar_finarbill", "id",
					new QFilter[] { new QFilter("id", QCP.in, finArBillIds),
							new QFilter("relationpay", QCP.equals, Boolean.TRUE) });
			if (finarBills.size() == 0) {
				logger.info("finarBills is empty");
				return null;
			}
			// 内部应收单id
			List<Long> coordinateArBillIds = finarBills.stream().map(v -> v.getLong("id"))
					.collect(Collectors.toList());
			// Payable bills are found through their sourcebillid pointing at those receivable
			// bills, loading only the fields needed to edit invoice entries.
			DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",
					"id,billstatus,inventry.i_invoicecode,inventry.i_invoiceno", new QFilter[] {
							new QFilter("sourcebillid", QCP.in, coordinateArBillIds),
							new QFilter("relationpay", QCP.equals, Boolean.TRUE) });
			for (DynamicObject finApBill : finApBills) {
				DynamicObjectCollection invEntrys = finApBill.getDynamicObjectCollection("inventry");
				Iterator<DynamicObject> iterator = invEntrys.iterator();
				// Iterator.remove lets entries be deleted during the loop; removing through the
				// collection inside a for-each would throw ConcurrentModificationException. An
				// entry is removed only when both code and number match.
				while (iterator.hasNext()) {
					DynamicObject entry = iterator.next();
					if (invoiceCode.equals(entry.getString("i_invoicecode"))
							&& invoiceNo.equals(entry.getString("i_invoiceno"))) {
						iterator.remove();
					}
				}
			}
			// All loaded payable bills are saved, including those where no entry matched.
			SaveServiceHelper.save(finApBills);
			// Invoices are matched by code and number only, not limited to the org or the bills
			// above.
			DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", "id,invoicestatus,isreffin",
					new QFilter[] { new QFilter("invoicecode", QCP.equals, invoiceCode),
							new QFilter("invoiceno", QCP.equals, invoiceNo) });
			for (DynamicObject invoice : invoices) {
				// A voided message sets status "2", a red-reversal sets "3", and both clear
				// isreffin.
				String status = CANCELSTATUS.equals(invoiceStatus) ? "2" : "3";
				invoice.set("invoicestatus", status);
				invoice.set("isreffin", Boolean.FALSE);
			}
			SaveServiceHelper.save(invoices);
		}
		return null;
	}

}
