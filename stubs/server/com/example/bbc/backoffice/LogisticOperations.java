/*
 * Serves warehouse lookups and job handling from the in-memory tables. Open jobs are those of the
 * requested store that have no EndTime and are assigned to nobody or to the given user. StartJob
 * refuses a job that another ScannerId has already started. RoutePickingJob joins each picking row
 * to the container holding its StorageDetailId, that row's barcode info, the container type and
 * the location. It then sorts the rows by AreaIndex, BayIndex and LaneIndex, with a missing index
 * counted as 0, and then by Level, container barcode and product barcode. SaveJob replaces the
 * stored job's fields with the request's. Once EndTime is set, moveContainers runs. It swaps in
 * each job container by barcode and drops detail rows whose quantity is zero or less. It subtracts
 * picked quantities from their source rows and removes any source row that reaches zero. It also
 * moves each processed JobDetails container, but only when its destination location exists.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * The stand-in back office's operations for warehouse logistics: jobs, locations, containers.
 * Tables (stubs/seed/logistics.json): ProductContainerTypes, Locations (with the route indexes AreaIndex, BayIndex,
 * LaneIndex, Level), ProductContainers (LocationBarcode names the location; the answer adds "Locations"),
 * BarcodeInfos (WSBarcodeInfo by barcode), Jobs, EntranceGoodsDetails, PickingDetails (a PCK job's rows: the source
 * container row StorageDetailId and PickQuantity) and JobDetails (an automatic MOV job's rows: the source container
 * barcode and the destination location barcode).
 */
class LogisticOperations {

    static void register(BackOfficeServer server) {
        Data data = server.data;

        server.on("LoadProductContainerTypes", b -> data.table("ProductContainerTypes"));
        server.on("LoadLocation", b -> orNull(location(data, text(b, "barcode"))));
        server.on("LoadBarcodeInfoByBarcode", b -> orNull(data.first("BarcodeInfos", i -> is(i, "Barcode", text(b, "barcode")))));
        server.on("LoadProductContainer", b -> {
            JsonObject container = data.first("ProductContainers", c -> is(c, "Barcode", text(b, "barcode")));
            return container == null ? JsonNull.INSTANCE : withLocation(data, container);
        });
        server.on("LoadContainerDetails", b -> {
            JsonArray infos = new JsonArray();
            for (JsonElement e : b.getAsJsonArray("details")) {
                JsonObject detail = e.getAsJsonObject();
                JsonObject info = text(detail, "StyleId") != null
                        ? data.first("BarcodeInfos", i -> is(i, "StyleId", text(detail, "StyleId")))
                        : data.first("BarcodeInfos", i -> is(i, "Barcode", text(detail, "Barcode")));
                if (info != null && !infos.contains(info)) infos.add(info);
            }
            return infos;
        });

        // ---- jobs: those of the store not finished, assigned to the user or to nobody
        server.on("CountJobs", b -> new JsonPrimitive(openJobs(data, b).size()));
        server.on("LoadJobs", b -> {
            JsonArray jobs = new JsonArray();
            openJobs(data, b).forEach(jobs::add);
            return jobs;
        });
        server.on("AddJob", b -> {
            b.addProperty("JobId", data.next("JobId"));
            data.table("Jobs").add(b);
            return b;
        });
        server.on("StartJob", b -> {
            JsonObject job = job(data, b);
            if (job == null) return Operations.result(1, "Unknown job " + text(b, "JobId"));
            if (text(job, "StartTime") != null && !is(job, "ScannerId", text(b, "ScannerId")))
                return Operations.result(2, "The job was started on terminal " + text(job, "ScannerId"));
            job.add("StartTime", b.get("StartTime"));
            job.add("ScannerId", b.get("ScannerId"));
            return Operations.result(0, null);
        });
        server.on("LoadEntranceGoodsDetails", b -> {
            JsonArray details = new JsonArray();
            data.rows("EntranceGoodsDetails", d -> is(d, "EntranceGoodsId", text(b, "entranceGoodsId"))).forEach(details::add);
            return details;
        });
        server.on("RoutePickingJob", b -> {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject row : data.rows("PickingDetails", p -> is(p, "JobId", text(b, "JobId")))) {
                JsonObject container = containerOfRow(data, text(row, "StorageDetailId"));
                if (container == null) continue;
                JsonObject stored = storedRow(container, text(row, "StorageDetailId"));
                JsonObject location = location(data, text(container, "LocationBarcode"));
                JsonObject info = data.first("BarcodeInfos", i -> is(i, "Barcode", text(stored, "Barcode")));
                JsonObject type = data.first("ProductContainerTypes", t -> is(t, "ProductContainerTypeId", text(container, "ProductContainerTypeId")));
                JsonObject item = new JsonObject();
                item.add("PickingDetailId", row.get("PickingDetailId"));
                item.add("StorageDetailId", row.get("StorageDetailId"));
                item.add("PickQuantity", row.get("PickQuantity"));
                item.add("RequiredQuantity", row.get("RequiredQuantity"));
                item.add("ProductBarcode", stored.get("Barcode"));
                item.add("StyleId", stored.get("StyleId"));
                item.add("ProductContainerId", container.get("ProductContainerId"));
                item.add("ProductContainerBarcode", container.get("Barcode"));
                item.add("ProductContainerName", container.get("ProductContainerName"));
                if (type != null) item.add("ProductContainerTypeCode", type.get("Code"));
                if (info != null) {
                    item.add("ProductId", info.get("ProductId"));
                    item.add("ProductCode", info.get("Code"));
                    item.add("ProductName", info.get("Name"));
                    item.add("Size", info.get("SizeCode"));
                    item.add("Color", info.get("ColorName"));
                }
                if (location != null) {
                    item.add("LocationId", location.get("LocationId"));
                    item.add("LocationBarcode", location.get("Barcode"));
                    item.add("LocationName", location.get("Name"));
                    for (String key : new String[]{"AreaId", "Area", "AreaIndex", "Bay", "BayId", "BayIndex", "Lane", "LaneId", "LaneIndex", "Level"})
                        if (location.has(key)) item.add(key, location.get(key));
                }
                items.add(item);
            }
            // the route: area, bay, lane, level, then the container and the product
            items.sort(Comparator.comparingInt((JsonObject i) -> number(i, "AreaIndex")).thenComparingInt(i -> number(i, "BayIndex"))
                    .thenComparingInt(i -> number(i, "LaneIndex")).thenComparing(i -> String.valueOf(text(i, "Level")))
                    .thenComparing(i -> String.valueOf(text(i, "ProductContainerBarcode"))).thenComparing(i -> String.valueOf(text(i, "ProductBarcode"))));
            JsonArray answer = new JsonArray();
            items.forEach(answer::add);
            return answer;
        });
        server.on("LoadJobDetails", b -> {
            JsonArray details = new JsonArray();
            for (JsonObject row : data.rows("JobDetails", d -> is(d, "JobId", text(b, "JobId")))) {
                JsonObject detail = new JsonObject();
                detail.add("RowIndex", row.get("RowIndex"));
                JsonObject container = data.first("ProductContainers", c -> is(c, "Barcode", text(row, "SourceProductContainerBarcode")));
                if (container != null) {
                    detail.add("SourceProductContainerId", container.get("ProductContainerId"));
                    detail.add("SourceProductContainerName", container.get("ProductContainerName"));
                    detail.add("SourceProductContainerBarcode", container.get("Barcode"));
                    JsonObject source = location(data, text(container, "LocationBarcode"));
                    if (source != null) {
                        detail.add("SourceLocationId", source.get("LocationId"));
                        detail.add("SourceLocationBarcode", source.get("Barcode"));
                        detail.add("SourceLocationName", source.get("Name"));
                    }
                }
                JsonObject destination = location(data, text(row, "DestinationLocationBarcode"));
                if (destination != null) {
                    detail.add("DestinationLocationId", destination.get("LocationId"));
                    detail.add("DestinationLocationBarcode", destination.get("Barcode"));
                    detail.add("DestinationLocationName", destination.get("Name"));
                }
                details.add(detail);
            }
            return details;
        });
        server.on("SaveJob", b -> {
            JsonObject job = job(data, b);
            if (job == null) return Operations.result(1, "Unknown job " + text(b, "JobId"));
            // the job as the terminal has it now (also while unfinished)
            new ArrayList<>(job.keySet()).forEach(job::remove);
            b.entrySet().forEach(e -> job.add(e.getKey(), e.getValue()));
            if (text(job, "EndTime") != null) moveContainers(data, job);
            return Operations.result(0, null);
        });
    }

    /** A finished job: its containers are stored where they were put (picked products leave their source rows), the moved ones change location. */
    private static void moveContainers(Data data, JsonObject job) {
        if (job.has("JobContainers") && job.get("JobContainers").isJsonArray()) {
            for (JsonElement e : job.getAsJsonArray("JobContainers")) {
                JsonObject container = e.getAsJsonObject().getAsJsonObject("ProductContainer").deepCopy();
                JsonObject location = container.has("Locations") && container.get("Locations").isJsonObject() ? container.getAsJsonObject("Locations") : null;
                if (location != null) container.add("LocationBarcode", location.get("Barcode"));
                container.remove("Locations");
                container.remove("LocationName");
                JsonArray details = new JsonArray();
                for (JsonElement d : container.getAsJsonArray("ProductContainerDetails")) {
                    JsonObject detail = d.getAsJsonObject();
                    if (detail.get("Quantity").getAsInt() <= 0) continue; // a skipped pick
                    details.add(detail);
                    if (text(detail, "ProductContainerRowId") == null) detail.addProperty("ProductContainerRowId", UUID.randomUUID().toString());
                    detail.add("ProductContainerId", container.get("ProductContainerId"));
                    detail.remove("BarcodeInfo");
                    String storageDetailId = text(detail, "StorageDetailId");
                    JsonObject source = storageDetailId == null ? null : containerOfRow(data, storageDetailId);
                    if (source != null) {
                        JsonObject row = storedRow(source, storageDetailId);
                        row.addProperty("Quantity", row.get("Quantity").getAsInt() - detail.get("Quantity").getAsInt());
                        if (row.get("Quantity").getAsInt() <= 0) source.getAsJsonArray("ProductContainerDetails").remove(row);
                    }
                }
                container.add("ProductContainerDetails", details);
                data.table("ProductContainers").remove(data.first("ProductContainers", c -> is(c, "Barcode", text(container, "Barcode"))));
                data.table("ProductContainers").add(container);
            }
        }
        if (job.has("JobDetails") && job.get("JobDetails").isJsonArray()) {
            for (JsonElement e : job.getAsJsonArray("JobDetails")) {
                JsonObject detail = e.getAsJsonObject();
                if (!is(detail, "IsProcessed", true)) continue; // not moved on the terminal
                JsonObject container = data.first("ProductContainers", c -> is(c, "Barcode", text(detail, "SourceProductContainerBarcode")));
                if (container != null && location(data, text(detail, "DestinationLocationBarcode")) != null)
                    container.add("LocationBarcode", detail.get("DestinationLocationBarcode"));
            }
        }
    }

    private static List<JsonObject> openJobs(Data data, JsonObject b) {
        return data.rows("Jobs", j -> is(j, "StoreId", text(b, "storeId")) && text(j, "EndTime") == null
                && (text(j, "AssignedUserId") == null || is(j, "AssignedUserId", text(b, "userId"))));
    }

    private static JsonObject job(Data data, JsonObject b) {
        return data.first("Jobs", j -> is(j, "JobId", text(b, "JobId")));
    }

    private static JsonObject location(Data data, String barcode) {
        return data.first("Locations", l -> is(l, "Barcode", barcode));
    }

    private static JsonObject withLocation(Data data, JsonObject container) {
        JsonObject answer = container.deepCopy();
        JsonObject location = location(data, text(container, "LocationBarcode"));
        if (location != null) {
            answer.add("Locations", location);
            answer.add("LocationName", location.get("Name"));
        }
        return answer;
    }

    private static JsonObject containerOfRow(Data data, String rowId) {
        return data.first("ProductContainers", c -> storedRow(c, rowId) != null);
    }

    private static JsonObject storedRow(JsonObject container, String rowId) {
        if (!container.has("ProductContainerDetails")) return null;
        for (JsonElement d : container.getAsJsonArray("ProductContainerDetails")) {
            if (is(d.getAsJsonObject(), "ProductContainerRowId", rowId)) return d.getAsJsonObject();
        }
        return null;
    }

    private static int number(JsonObject row, String field) {
        String text = text(row, field);
        return text == null ? 0 : Integer.parseInt(text);
    }

    private static JsonElement orNull(JsonObject row) {
        return row == null ? JsonNull.INSTANCE : row;
    }
}
