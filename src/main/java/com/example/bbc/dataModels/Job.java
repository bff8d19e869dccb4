/*
 * Models a job of type code "PCK", "CHK" or "MOV" and holds its working state: the containers
 * scanned into it, the picking items worked through in list order, and the move details. Type
 * decides what getInfo, getDocumentInfo, getGuide and getTotalExpectedItemsCount return. addUDC
 * and duplicateUDC clear the working flag on every existing container before a new one is chosen,
 * and later product additions and checks go to the flagged container. The job can be written as
 * text to a persistent or a temp file in the app's external Logistic folder, and reading prefers
 * the temp file.
 */
package com.example.bbc.dataModels;

import android.content.Context;
import android.util.Log;

import com.example.bbc.ipos.R;
import com.example.bbc.utility.Parser;
import com.example.bbc.utility.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Job implements Serializable {

    private static final String TAG = "Job";
    public UUID AssignedUserId;
    public String Description;
    public Location DestinationLocation;
    public Date CreateTime;
    public Date StartTime;
    public Date EndTime;
    public Integer JobId;
    public Integer Priority;
    public Integer ScannerId;
    public Integer StoreId;
    public String Type;                    //PCK CHK MOV
    /**
     * Starts empty, so a new Job reports 0 UDCs and addUDC can append without a null check.
     */
    public List<JobContainer> JobContainers = new ArrayList<>();
    public Boolean IsApproved;

    @SerializedName("ProductContainers") //override JSON object name
    public ProductContainer PickContainer;
    public EntranceGoods EntranceGoods;
    @Expose(deserialize= false, serialize= false)
    public List<PickingItem> PickingItems;
    /**
     * Has no initializer, so addJobDetail and the move lookups need it set before use.
     */
    public List<JobDetail> JobDetails;

    /**
     * Unknown codes fall through to return the raw Type, e.g. "XYZ" returns "XYZ".
     */
    public String getTypeString(Context context)
    {
        switch (Type)
        {
            case "PCK":
                return context.getString(R.string.GeneralPick);
            case "MOV":
                return context.getString(R.string.GeneralMove);
            case "CHK":
                return context.getString(R.string.GeneralCheck);
        }
        return Type;
    }

    /**
     * For CHK the text is "document/date - supplier", e.g. number "D7", short date "d" and
     * supplier "S" give "D7/d - S", and "D7/d" without a supplier; codes other than the three
     * return null, unlike the empty string of MOV.
     */
    public String getInfo()
    {
        switch (Type)
        {
            case "PCK": {
                return PickContainer != null ? PickContainer.ProductContainerName : "";
            }
            case "MOV": {
                return "";
            }
            case "CHK": {
                if(EntranceGoods == null)
                    return "";

                String provider = getSupplierName();
                String document = EntranceGoods.DocumentNumber;
                String date = Util.dateToShortDateString(EntranceGoods.DocumentDate);

                return provider != null ? document + "/" + date + " - " + provider : document + "/" + date;
            }
        }
        return null;
    }

    /**
     * Same result as getInfo except that CHK never gets the supplier suffix.
     */
    public String getDocumentInfo()
    {
        switch (Type)
        {
            case "PCK": {
                return PickContainer != null ? PickContainer.ProductContainerName : "";
            }
            case "MOV": {
                return "";
            }
            case "CHK": {
                if(EntranceGoods == null)
                    return "";
                return EntranceGoods.DocumentNumber + "/" + Util.dateToShortDateString(EntranceGoods.DocumentDate);
            }
        }
        return null;
    }

    /**
     * Null when there is no EntranceGoods or no supplier; getInfo uses that null to drop the " -
     * supplier" part.
     */
    public String getSupplierName()
    {
        if(EntranceGoods != null && EntranceGoods.SourceSupplier != null)
            return EntranceGoods.SourceSupplier.Name;
        return null;
    }

    /**
     * Status comes only from the timestamps: any EndTime means finished whatever StartTime is, a
     * StartTime without EndTime means paused, and neither means not started.
     */
    public String getStatus(Context context)
    {
        if(EndTime == null)
        {
            if(StartTime == null)
                return context.getString(R.string.GeneralNotStarted);
            return context.getString(R.string.GeneralPaused);
        }
        else
            return context.getString(R.string.GeneralFinished);
    }

    public String getGuide(Context context)
    {
        if(Type.equals("CHK")){
            // The CHK guide asks for a UDC until the first container exists, then asks for
            // products.
            return JobContainers.size() == 0 ? context.getString(R.string.JobScanUDC) : context.getString(R.string.JobScanProducts);
        }
        return "";
    }

    /**
     * Returns the first flagged container in list order, or null when none is flagged, which
     * goToNextPickingItem and workingContainerContains check for.
     */
    public ProductContainer getWorkingProductContainer()
    {
        for(JobContainer jobContainer : JobContainers) {
            if (jobContainer.ProductContainer.IsWorkingContainer) {
                return jobContainer.ProductContainer;
            }
        }
        return null;
    }

    /**
     * Scanning a barcode already in the job makes that container the working one instead of adding
     * a second entry; otherwise a new container of the given type is created for this JobId and
     * appended as working.
     */
    public void addUDC(String udcBarcode, ProductContainer.Types type)
    {
        // Clearing first leaves only the container chosen below flagged.
        resetWorkingContainer();

        for (JobContainer jobContainer : JobContainers) {
            if (udcBarcode.equals(jobContainer.ProductContainer.Barcode)) {
                jobContainer.ProductContainer.IsWorkingContainer = true;
                return;
            }
        }
        JobContainer jobContainer = new JobContainer();
        jobContainer.JobId = JobId;
        jobContainer.ProductContainer = ProductContainer.create(udcBarcode, type);
        jobContainer.ProductContainer.IsWorkingContainer = true;
        JobContainers.add(jobContainer);
    }

    public void resetWorkingContainer()
    {
        for (JobContainer container : JobContainers){
            container.ProductContainer.IsWorkingContainer = false;
        }
    }

    //Save lista prodotti scansionati su file di testo
    public void saveToLocalPersistentFile(Context context) throws Exception{
        FileOutputStream outputStream = null;
        try {
            // The whole job is serialized on every save and the file is overwritten (append
            // false), so it holds only the latest snapshot.
            String jobJson = Parser.parse(this);
            String fileName = getJobFilename() + ".txt";
            // The Logistic subfolder is not created here, so it must already exist or opening the
            // stream throws.
            File folder = new File(context.getExternalFilesDir(null), "Logistic");

            File fileToWrite = new File(folder, fileName);
            boolean append = false;
            outputStream = new FileOutputStream(fileToWrite, append);
            byte[] buffer = jobJson.getBytes();
            outputStream.write(buffer);
            outputStream.flush();
        }
        finally {
            // Close failures are only logged, so an exception from the write itself still reaches
            // the caller.
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e){
                Log.e(TAG, "saveToLocalPersistentFile: Error closing stream: " + e.getMessage());
            }
        }
    }

    //Save lista prodotti scansionati su file di testo
    public void saveToLocalTempFile(Context context) throws Exception{
        FileOutputStream outputStream = null;
        try {
            String jobJson = Parser.parse(this);
            // The "_temp" suffix keeps this copy apart from the persistent file; getFileToRead
            // picks it first.
            String fileName = getJobFilename() + "_temp.txt";
            File folder = new File(context.getExternalFilesDir(null), "Logistic");

            File fileToWrite = new File(folder, fileName);
            boolean append = false;
            outputStream = new FileOutputStream(fileToWrite, append);
            byte[] buffer = jobJson.getBytes();
            outputStream.write(buffer);
            outputStream.flush();
            outputStream.close();
        }
        finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e){
                Log.e(TAG, "saveToLocalTempFile: Error closing stream: " + e.getMessage());
            }
        }
    }

    /**
     * The boolean from delete is ignored, so a missing file is a no-op; once deleted, reads fall
     * back to the persistent file.
     */
    public void deleteTempFile(Context context)
    {
        File folder = new File(context.getExternalFilesDir(null), "Logistic");
        String fileName = getJobFilename() + "_temp.txt";
        File fileToDelete = new File(folder, fileName);
        fileToDelete.delete();
    }

    private String getJobFilename()
    {
        // E.g. JobId 42, Type "CHK" and short date "d" give "42_CHK_d", read back as
        // "42_CHK_d_temp.txt" or "42_CHK_d.txt"; changing JobId, Type or CreateTime makes earlier
        // files unreachable.
        return JobId.toString() + "_" + Type + "_" + Util.dateToShortDateString(CreateTime);
    }

    //Carica lista prodotti scansionati da file di testo
    public String readJsonFromLocalPersistentFile(Context context) throws Exception{
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            // This is null when neither file exists, and FileInputStream then throws, so callers
            // check isSavedToLocal first.
            File fileToRead = getFileToRead(context);

            fis = new FileInputStream(fileToRead);
            // Uses the default charset, matching the getBytes call in both save methods.
            reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                // Every line gets "\n" appended, so the result always ends with a newline and CRLF
                // line ends come back as "\n".
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
        finally {
            try {
                if (reader != null) reader.close();
                if (fis != null) fis.close();
            } catch (Exception e){
                Log.e(TAG, "readJsonFromLocalPersistentFile: Error closing streams: " + e.getMessage());
            }
        }
    }

    public boolean isSavedToLocal(Context context)
    {
        // True when either the temp or the persistent file exists.
        return getFileToRead(context) != null;
    }

    // Il file temporaneo ha precedenza su quello persistente
    private File getFileToRead(Context context) {
        // Files are matched by exact name in the folder listing, and null is returned when neither
        // name is present.
        String fileNameTmp = getJobFilename() + "_temp.txt";
        String fileName = getJobFilename() + ".txt";
        File folder = new File(context.getExternalFilesDir(null), "Logistic");

        for(File file : folder.listFiles())
        {
            if(fileNameTmp.equals(file.getName()))
            {
                return file;
            }
        }
        for(File file : folder.listFiles())
        {
            if(fileName.equals(file.getName()))
            {
                return file;
            }
        }
        return null;
    }

    //UDCs
    public List<ProductContainer> getAllUnmovedContainers()
    {
        List<ProductContainer> list = new ArrayList<>();
        for (JobContainer jobContainer : JobContainers) {
            if (jobContainer.ProductContainer.Location == null && jobContainer.ProductContainer.LocationBarcode == null)
                list.add(jobContainer.ProductContainer);
        }
        return list;
    }

    public List<ProductContainer> getAllEmptyContainers()
    {
        List<ProductContainer> list = new ArrayList<>();
        for(JobContainer jobContainer: JobContainers)
        {
            // Empty means the container has no ProductContainerDetails rows.
            if(jobContainer.ProductContainer.ProductContainerDetails.size() == 0)
                list.add(jobContainer.ProductContainer);
        }
        return list;
    }

    public int getTotalScannedItemsCount()
    {
        int result = 0;
        // Sums getProductsCount over every container, working or not.
        for(JobContainer jobContainer : JobContainers)
            result += jobContainer.ProductContainer.getProductsCount();
        return result;
    }

    /**
     * CHK sums the entrance goods quantities, counting a null Quantity as 0; PCK sums
     * PickQuantity; MOV and other codes give 0. Each value is converted with intValue before it is
     * added.
     */
    public int getTotalExpectedItemsCount()
    {
        int result = 0;
        if(Type.equals("CHK"))
        {
            if(EntranceGoods == null || EntranceGoods.EntranceGoodsDetails == null)
                return 0;

            for (EntranceGoodsDetail entranceGoodsDetail : EntranceGoods.EntranceGoodsDetails) {
                result += entranceGoodsDetail.Quantity == null ? 0 : entranceGoodsDetail.Quantity.intValue();
            }
        }
        else if(Type.equals("PCK"))
        {
            if(PickingItems == null)
                return 0;

            for(PickingItem pickingItem : PickingItems)
                result += pickingItem.PickQuantity.intValue();
        }
        return result;
    }

    public int getUDCsCount()
    {
        return JobContainers.size();
    }

    public boolean containsUDC(String udcBarcode)
    {
        for(JobContainer jobContainer : JobContainers) {
            // udcBarcode must be non-null since equals is called on it.
            if (udcBarcode.equals(jobContainer.ProductContainer.Barcode))
                return true;
        }
        return false;
    }

    /**
     * Needs a working container; without one productContainer is null and the duplicate call
     * throws.
     */
    public void duplicateUDC(String udcBarcode) throws Exception{
        ProductContainer productContainer = getWorkingProductContainer();
        ProductContainer newProductContainer = productContainer.duplicate(udcBarcode);

        // Runs after duplicate and before the add, so it clears the source and every other
        // existing container but not the new one, which keeps whatever flag duplicate gave it.
        resetWorkingContainer();

        JobContainer jobContainer = new JobContainer();
        jobContainer.JobId = JobId;
        jobContainer.ProductContainer = newProductContainer;
        JobContainers.add(jobContainer);
    }

    //Picking
    public PickingItem getLastPickingItem()
    {
        if(PickingItems == null || PickingItems.size() == 0)
            return null;

        for (PickingItem pickingItem : PickingItems) {
            if(pickingItem.IsLastPickingItem)
                return pickingItem;
        }
        //Nessun item marcato come ultimo: si prende il primo non ancora processato
        for(PickingItem pickingItem : PickingItems)
        {
            if (!pickingItem.IsProcessed) {
                pickingItem.IsLastPickingItem = true;
                return pickingItem;
            }
        }
        return null;
    }

    public PickingItem getPreviousLastPickingItem(PickingItem lastPickingItem)
    {
        // E.g. for items [a, b, c] and c the result is b; the item must be in the list.
        int index = PickingItems.indexOf(lastPickingItem);
        if(index == 0)
            return null;
        return PickingItems.get(index - 1);
    }

    public void resetLastPickingItem()
    {
        for(PickingItem pickingItem : PickingItems)
            pickingItem.IsLastPickingItem = false;
    }

    public PickingItem goToNextPickingItem(PickingItem pickingItem) {
        // The item is marked processed and copied into the working container, if one is flagged,
        // before the marker moves.
        pickingItem.IsProcessed = true;

        ProductContainer workingContainer = getWorkingProductContainer();
        if(workingContainer != null)
            workingContainer.addProduct(pickingItem);

        resetLastPickingItem();
        int index = PickingItems.indexOf(pickingItem);
        PickingItem nextPickingItem = null;
        // E.g. with 3 items, processing index 1 marks index 2; processing index 2 returns null and
        // leaves nothing marked, so getLastPickingItem then falls back to the first unprocessed
        // item.
        if (index < PickingItems.size() - 1) {
            nextPickingItem = PickingItems.get(index + 1);
            nextPickingItem.IsLastPickingItem = true;
        }
        return nextPickingItem; // null if list is finished
    }

    public boolean isPickingFinished()
    {
        // A missing or empty list counts as finished.
        if(PickingItems == null || PickingItems.size() == 0)
            return true;

        for(PickingItem pickingItem : PickingItems)
            if(!pickingItem.IsProcessed)
                return false;

        return true;
    }

    public void deleteWorkingContainer()
    {
        for(JobContainer item : JobContainers)
        {
            // Only the first flagged container is removed, and the loop stops right after remove,
            // so it never continues over the changed list.
            if(item.ProductContainer.IsWorkingContainer)
            {
                JobContainers.remove(item);
                break;
            }
        }
        //L'ultimo container rimasto diventa quello di lavoro
        int size = JobContainers.size();
        // This also runs when nothing was flagged or removed.
        if(size > 0)
            JobContainers.get(size - 1).ProductContainer.IsWorkingContainer = true;
    }

    public boolean workingContainerContains(String barcode)
    {
        ProductContainer workingContainer = getWorkingProductContainer();
        // False when no container is flagged.
        if(workingContainer != null)
            return workingContainer.getProduct(barcode) != null;
        return false;
    }

    //Move
    public JobDetail getJobDetailForUDCSource(String sourceUDCBarcode)
    {
        // Returns the first detail whose source container barcode matches, or null.
        for (JobDetail jobDetail : JobDetails) {
            if(sourceUDCBarcode.equals(jobDetail.SourceProductContainerBarcode))
                return jobDetail;
        }
        return null;
    }

    public void addJobDetail(ProductContainer productContainer)
    {
        // Location fields stay null when the container has no Location; product and destination
        // fields are left unset and IsProcessed is false, so the new row counts as unmoved.
        JobDetail jobDetail = new JobDetail();
        if(productContainer.Location != null)
        {
            jobDetail.SourceLocationId = productContainer.Location.LocationId;
            jobDetail.SourceLocationBarcode = productContainer.Location.Barcode;
            jobDetail.SourceLocationName = productContainer.Location.Name;
        }
        jobDetail.SourceProductContainerId = productContainer.ProductContainerId;
        jobDetail.SourceProductContainerName = productContainer.ProductContainerName;
        jobDetail.SourceProductContainerBarcode = productContainer.Barcode;

        JobDetails.add(jobDetail);
    }

    //Returns the JobDetails that have not been moved yet
    public List<JobDetail> getUnmovedDetails()
    {
        List<JobDetail> list = new ArrayList<>();
        for (JobDetail jobDetail : JobDetails) {
            if (!jobDetail.IsProcessed)
                list.add(jobDetail);
        }
        return list;
    }

    public int getUnmovedDetailsCount()
    {
        return getUnmovedDetails().size();
    }

    public List<JobDetail> getMovedDetailsToLocation(String locationBarcode)
    {
        List<JobDetail> details = new ArrayList<>();
        for (JobDetail jobDetail : JobDetails) {
            // Only processed rows whose destination barcode matches are returned;
            // removeFromDestinationLocation clears both, so an undone move drops out.
            if (jobDetail.IsProcessed && locationBarcode.equals(jobDetail.DestinationLocationBarcode))
                details.add(jobDetail);
        }
        return details;
    }

    public int getScannedProductQuantity(String productBarcode)
    {
        int result = 0;
        if(JobContainers == null)
            return result;

        // Adds Quantity from every detail row with this barcode across all containers, so one
        // product split over several containers is summed.
        for(JobContainer jobContainer : JobContainers) {
            for(ProductContainerDetail productContainerDetail :jobContainer.ProductContainer.ProductContainerDetails) {
                if(productContainerDetail.Barcode.equals(productBarcode))
                    result += productContainerDetail.Quantity.intValue();
            }
        }
        return result;
    }

    public int getScannedProductQuantity(String productBarcode, UUID storageDetailId)
    {
        int result = 0;
        if(JobContainers == null)
            return result;

        for(JobContainer jobContainer : JobContainers) {
            for(ProductContainerDetail productContainerDetail :jobContainer.ProductContainer.ProductContainerDetails) {
                // Like the overload above, but the row's StorageDetailId must also match, and a
                // null storageDetailId always gives 0.
                if(storageDetailId != null && storageDetailId.equals(productContainerDetail.StorageDetailId) && productContainerDetail.Barcode.equals(productBarcode))
                    result += productContainerDetail.Quantity.intValue();
            }
        }
        return result;
    }

    public void removeEmptyContainers()
    {
        // Empty containers are gathered first and removed in a second loop, so the list is never
        // changed while it is being iterated.
        List<JobContainer> list = new ArrayList<>();
        for(JobContainer jobContainer : JobContainers) {
            if(jobContainer.ProductContainer.ProductContainerDetails.size() == 0)
                list.add(jobContainer);
        }
        for(JobContainer jobContainer : list)
            JobContainers.remove(jobContainer);
    }
}
