/*
 * A compound view that shows one product container's header fields (name, item count, location,
 * type, barcode, content type) above a ListView of its products, and passes user actions to a
 * BoxViewListener. Each constructor inflates the layout, binds the child views, creates the
 * adapter and attaches listeners. setData then stores a job or a bare container and calls refresh
 * to fill the text fields and the adapter. Tapping the card opens a popup menu that edits the
 * container's storage and content type in place, or asks for confirmation before duplicating or
 * deleting. The isDuplicateUDCMode flag, once set, blocks item callbacks and the popup menu.
 */
package com.example.bbc.customViews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.bbc.adapters.UDCProductsAdapter;
import com.example.bbc.dataModels.Job;
import com.example.bbc.dataModels.ProductContainer;
import com.example.bbc.dataModels.ProductContainerDetail;
import com.example.bbc.dataModels.ProductContainerType;
import com.example.bbc.ipos.R;
import com.example.bbc.utility.Util;

/**
 * The view acts as its own click, long-click and menu listener, so every callback reads the same
 * productContainer, job and isDuplicateUDCMode state.
 */
public class BoxCustomView extends ConstraintLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    ListView lvProducts;
    TextView tvUDCBarcode;
    TextView tvUDCType;
    TextView tvUDCLocation;
    TextView tvUDCItemsCount;
    TextView tvUDCName;
    TextView tvUDCContentType;
    CardView cvBox;
    LinearLayout llBox;
    UDCProductsAdapter adapter;
    /**
     * Set only by setData(Job) and null after setData(ProductContainer); refresh checks it to
     * decide how the adapter gets its rows.
     */
    Job job;
    /**
     * The container shown in the header; the popup menu changes its type and ContentType directly.
     */
    ProductContainer productContainer;
    BoxViewListener listener;
    /**
     * Confirming the duplicate dialog sets this to true. Only setIsDuplicateUDCMode clears it.
     * While it is true, list taps and the popup menu do nothing.
     */
    boolean isDuplicateUDCMode = false;

    /**
     * Callbacks to the host; the item callbacks receive the ProductContainerDetail at the tapped
     * row.
     */
    public interface BoxViewListener{
        void onItemClick(ProductContainerDetail productContainerDetail);
        void onItemLongClick(ProductContainerDetail productContainerDetail);
        void onDuplicateClick();
        void onDeleteClick();
    }

    public BoxCustomView(Context context) {
        super(context);
        init(context);
    }

    public BoxCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BoxCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BoxCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * In the layout editor only the inflation runs, so no children are bound and no adapter or
     * listeners exist there.
     */
    private void init(Context context){
        inflate(context, R.layout.box_custom_view, this);
        if(isInEditMode())
            return;
        bindControls();
        setAdapters(context);
        setListeners();
    }

    private void bindControls(){
        tvUDCBarcode          = findViewById(R.id.tvUDCBarcode);
        tvUDCType             = findViewById(R.id.tvUDCType);
        tvUDCLocation         = findViewById(R.id.tvUDCLocation);
        tvUDCItemsCount       = findViewById(R.id.tvUDCItemsCount);
        lvProducts     = findViewById(R.id.lvProducts);
        tvUDCName          = findViewById(R.id.tvUDCName);
        tvUDCContentType   = findViewById(R.id.tvUDCContentType);
        cvBox              = findViewById(R.id.cvBox);
        llBox              = findViewById(R.id.llBox);
    }

    private void setAdapters(Context context){
        adapter = new UDCProductsAdapter(context);
        lvProducts.setAdapter(adapter);
    }

    /**
     * The three listeners are always attached and detached together, so checking just the item
     * click listener keeps repeated setEditable(true) calls from reassigning them.
     */
    private void setListeners(){
        if(lvProducts.getOnItemClickListener() == null) {
            lvProducts.setOnItemClickListener(this);
            lvProducts.setOnItemLongClickListener(this);
            cvBox.setOnClickListener(this);
        }
    }

    private void removeListeners(){
        lvProducts.setOnItemClickListener(null);
        lvProducts.setOnItemLongClickListener(null);
        cvBox.setOnClickListener(null);
    }

    /**
     * When editing is off, neither list taps nor card taps reach this view, so neither the
     * listener nor the popup menu can be triggered.
     */
    public void setEditable(boolean isEditable){
        if(isEditable)
            setListeners();
        else
            removeListeners();
    }

    public void setListener(BoxViewListener listener){
        this.listener = listener;
    }

    /**
     * Keeps the job as well as its working container, so refresh hands the adapter the job rather
     * than the container.
     */
    public void setData(Job job){
        this.job = job;
        productContainer = job.getWorkingProductContainer();
        refresh();
    }

    /**
     * Clears any earlier job, otherwise refresh would keep feeding the adapter from that job.
     */
    public void setData(ProductContainer productContainer){
        this.job = null;
        this.productContainer = productContainer;
        refresh();
    }

    /**
     * Rewrites every header field and then reloads the list. With no container, the name shows the
     * no-UDC text and every other field is blanked. The location text uses Location.Name first,
     * then LocationName, and is otherwise empty.
     */
    public void refresh(){
        Context context = getContext();
        if(productContainer != null){
            tvUDCName.setText(context.getString(R.string.GeneralUDC) + ": " + productContainer.ProductContainerName);
            tvUDCItemsCount.setText(context.getString(R.string.GeneralItems) + ": " + productContainer.getProductsCount());
            if(productContainer.Location != null)
                tvUDCLocation.setText(productContainer.Location.Name);
            else if(productContainer.LocationName != null)
                tvUDCLocation.setText(productContainer.LocationName);
            else
                tvUDCLocation.setText("");
            tvUDCType.setText(productContainer.getTypeString(context));
            tvUDCBarcode.setText(productContainer.Barcode);
            tvUDCContentType.setText(productContainer.getContentTypeString());
        }else{
            tvUDCName.setText(R.string.GeneralNoUDC);
            tvUDCItemsCount.setText("");
            tvUDCType.setText("");
            tvUDCBarcode.setText("");
            tvUDCContentType.setText("");
            tvUDCLocation.setText("");
        }

        // A job, when present, wins over the container as the adapter's data source.
        if(job != null)
            adapter.setJob(job);
        else
            adapter.setWorkingContainer(productContainer);
        adapter.notifyDataSetChanged();
        // Scrolls to the last row; with 5 rows it targets position 4.
        lvProducts.smoothScrollToPosition(adapter.getCount()-1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignored in duplicate mode. The cast assumes the adapter's items are
        // ProductContainerDetail objects.
        if(listener != null && !isDuplicateUDCMode)
            listener.onItemClick((ProductContainerDetail)adapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(listener != null && !isDuplicateUDCMode)
            listener.onItemLongClick((ProductContainerDetail)adapter.getItem(position));
        // Returns true even when nothing is forwarded, so the long press is always consumed and no
        // ordinary item click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // cvBox is the only view this listener is registered on, so the id check just confirms the
        // source.
        if(v.getId() == R.id.cvBox)
            showPopupMenu();
    }

    private void showPopupMenu(){
        // No menu opens without a container or while duplicate mode is on.
        if(this.productContainer == null)
            return;
        if(isDuplicateUDCMode)
            return;
        PopupMenu popup = new PopupMenu(getContext(), cvBox);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.box_view_actions_menu);
        setMenuItems(popup.getMenu());
        popup.show();
    }

    /**
     * Ticks the item for the current content type, disables content types narrower than the
     * contents allow, and then ticks the storage type item.
     */
    private void setMenuItems(Menu menu){
        if(productContainer.ContentType != null){
            MenuItem btSSType = menu.findItem(R.id.btSSType);
            MenuItem btMSType = menu.findItem(R.id.btMSType);
            MenuItem btMPType = menu.findItem(R.id.btMPType);
            MenuItem btEPType = menu.findItem(R.id.btEPType);

            // A ContentType other than these four codes leaves every content item unticked.
            switch (productContainer.ContentType){
                case "SS":{
                    btSSType.setChecked(true);
                }break;

                case "MS":{
                    btMSType.setChecked(true);
                }break;

                case "MP":{
                    btMPType.setChecked(true);
                }break;

                case "EP":{
                    btEPType.setChecked(true);
                }break;
            }

            // Disable the content types that are narrower than the minimum the contents allow
            switch (productContainer.getMinContentType(job != null ? job.EntranceGoods : null)){
                // The codes run from narrow to wide as SS, MS, MP, EP. A minimum of MP, for
                // example, disables SS and MS and leaves MP and EP selectable, while SS disables
                // nothing.
                case "SS":{
                }break;

                case "MS":{
                    btSSType.setEnabled(false);
                }break;

                case "MP":{
                    btSSType.setEnabled(false);
                    btMSType.setEnabled(false);
                }break;

                case "EP":{
                    btSSType.setEnabled(false);
                    btMSType.setEnabled(false);
                    btMPType.setEnabled(false);
                }break;
            }
        }

        ProductContainerType productContainerType = productContainer.getProductContainerType();
        if(productContainerType != null) {
            // Defaults to the storage item; only IndivisibleStorage selects the indivisible item
            // instead.
            int typeItemId = R.id.btSTKType;
            if (productContainerType.getType() == ProductContainer.Types.IndivisibleStorage)
                typeItemId = R.id.btISTKType;

            MenuItem item = menu.findItem(typeItemId);
            // The item is ticked only if the inflated menu actually contains it.
            if (item != null)
                item.setChecked(true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.btDuplicateUDC){
            showDuplicateAlert();
            return true;
        }else if(itemId == R.id.btDeleteUDS){
            showDeleteAlert();
            return true;
        }else if(itemId == R.id.btSTKType)
            productContainer.setProductContainerType(ProductContainer.Types.Storage);
        else if(itemId == R.id.btISTKType)
            productContainer.setProductContainerType(ProductContainer.Types.IndivisibleStorage);
        else if(itemId == R.id.btSSType)
            productContainer.ContentType = "SS";
        else if(itemId == R.id.btMSType)
            productContainer.ContentType = "MS";
        else if(itemId == R.id.btMPType)
            productContainer.ContentType = "MP";
        else if(itemId == R.id.btEPType)
            productContainer.ContentType = "EP";
        else
            return false;

        // Ticks the chosen item and updates only the two header fields affected; the product list
        // is not reloaded. The menu is then reopened, because a PopupMenu closes after an item
        // click, so the user can set both the storage and the content type in one pass.
        item.setChecked(true);
        tvUDCType.setText(productContainer.getTypeString(getContext()));
        tvUDCContentType.setText(productContainer.getContentTypeString());
        showPopupMenu();
        return true;
    }

    /**
     * The only way to clear duplicate mode, because nothing else in this view resets the flag.
     */
    public void setIsDuplicateUDCMode(boolean isDuplicateMode){
        this.isDuplicateUDCMode = isDuplicateMode;
    }

    public boolean getIsDuplicateMode(){
        return isDuplicateUDCMode;
    }

    /**
     * An empty container gets a short toast instead of the dialog. On confirm, the flag is set
     * before the listener is called, so taps are already blocked while onDuplicateClick runs.
     */
    private void showDuplicateAlert(){
        Context context = getContext();
        if(productContainer.ProductContainerDetails.size() == 0)
            Util.showToastMessage(context, context.getString(R.string.GeneralCurrentUDCHasNoProduct), Toast.LENGTH_SHORT);
        else
            Util.showCustomAlert(context,
                    context.getString(R.string.GeneralInformation),
                    context.getString(R.string.YouWantToDuplicateCurrentUDC),
                    context.getString(R.string.GeneralOk),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDuplicateUDCMode = true;
                            dialog.dismiss();
                            if(listener != null)
                                listener.onDuplicateClick();
                        }
                    },
                    context.getString(R.string.GeneralCancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
    }

    /**
     * Only the Yes button reaches the listener; No just dismisses the dialog.
     */
    private void showDeleteAlert(){
        Context context = getContext();
        Util.showCustomAlert(context,
                context.getString(R.string.app_name),
                context.getString(R.string.GeneralDeleteUDCQuestion),
                context.getString(R.string.GeneralYes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null)
                            listener.onDeleteClick();
                    }
                },
                context.getString(R.string.GeneralNo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }
}
