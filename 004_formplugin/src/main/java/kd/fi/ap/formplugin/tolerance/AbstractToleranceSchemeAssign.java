/*
 * Shared base for forms that assign tolerance schemes to organizations, suppliers or materials.
 * loadTreeData fills assigntree with one root for the chosen assigntype and one child per record,
 * then caches the serialized root under rootnode. search reads that cached root back and cycles
 * through matches across repeated Enter presses. It keeps the match list, last search text and
 * next index in page-cache entries prefixed with the page id, so it relies on loadTreeData having
 * run first.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.OrgHelper;

public abstract class AbstractToleranceSchemeAssign extends AbstractFormPlugin implements IToleranceSchemeAssign, SearchEnterListener{
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Clicks on these buttons reach click(), which a subclass such as
        // ToleranceSchemeAssignEdit handles; Enter in the search box reaches search().
        this.addClickListeners("cancelassign", "assign", "assign_query");
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void loadTreeData() {
        TreeView view = (TreeView)this.getControl("assigntree");
        view.deleteAllNodes();
        view.setMulti(this.isMulti());
        String value = (String)this.getModel().getValue("assigntype");
        List<DynamicObject> assignTreeDatas = new ArrayList<>();
        // This filter applies only to suppliers and materials, keeping records with status C and
        // enable 1; organizations come from OrgHelper instead.
        QFilter[] filters = {new QFilter("status", "=", "C").and("enable", "=", "1")};
        // value starts as the assigntype code and is replaced by a localized label for the root
        // text; an unknown code keeps the raw code as the label and leaves a root with no
        // children.
        switch(value) {
            case "org":
                value = ResManager.loadKDString("组织", "AbstractToleranceSchemeAssign_0", "fi-ap-formplugin",
                        new Object[0]);
                assignTreeDatas = OrgHelper.getAuthorizedInitializedOrgs("ar_finarbill", "47150e89000000ac", false);
                break;
            case "sup":
                value = ResManager.loadKDString("供应商", "AbstractToleranceSchemeAssign_1", "fi-ap-formplugin",
                        new Object[0]);
                assignTreeDatas = Arrays.asList(BusinessDataServiceHelper.load("bd_supplier", "id,name",
                        filters));
                break;
            case "mat":
                value = ResManager.loadKDString("物料", "AbstractToleranceSchemeAssign_2", "fi-ap-formplugin",
                        new Object[0]);
                assignTreeDatas = Arrays.asList(BusinessDataServiceHelper.load("bd_material", "id,name",
                        filters));
                break;
            default: break;
        }

        // The root id is the raw code (org, sup or mat), which ToleranceSchemeAssignEdit strips
        // from the checked ids before assigning.
        String rootId = (String)this.getModel().getValue("assigntype");
        TreeNode rootNode = new TreeNode((String)null, rootId, value, true);
        rootNode.setIsOpened(true);

        for (DynamicObject assignTreeData : assignTreeDatas) {
            // Each child uses its record's primary key as id and the root code as parent id, so
            // every record sits one level below the root.
            TreeNode tn = new TreeNode(rootId, assignTreeData.getPkValue().toString(),
                    assignTreeData.getString("name"), false);
            rootNode.addChild(tn);
        }

        view.addNode(rootNode);
        // The tree is cached as JSON because search and the assign action rebuild it from the
        // cache on later requests.
        this.getView().getPageCache().put("rootnode", SerializationUtils.toJsonString(rootNode));
    }

    public abstract boolean isMulti();

    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeView treeView = (TreeView)this.getControl("assigntree");
        TreeNode root = SerializationUtils.fromJsonString(this.getView().getPageCache().
                get("rootnode"), TreeNode.class);
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // Matches are recomputed when the text changed or no match list is cached; otherwise the
        // cached list is reused and the stored index advances. For example, pressing Enter three
        // times with the same text and two matches focuses match 1, then match 2, then match 1
        // again.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = root.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }

        // An empty list is searched once more and cached afresh before the no-result tip, with the
        // index reset to 0.
        if (treeNodes.isEmpty()) {
            treeNodes = root.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项",
                    "SettleConsoleLeftTreeHandler_1", "fi-arapcommon", new Object[0]));
        } else {
            int indexCache;
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // When the index reaches the list size, it wraps back to the first match.
                if (indexCache == treeNodes.size()) {
                    indexCache = 0;
                }

                // The parent is expanded first so the focused node is visible, and then the node
                // is selected through a node click.
                treeView.showNode(treeNodes.get(indexCache).getParentid());
                treeView.focusNode(treeNodes.get(indexCache));
                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(),
                        treeNodes.get(indexCache).getId());
                ++indexCache;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(),
                        treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

    }
}
