/*
 * Answers the app's payment-terminal operations and the fiscal and label printer traffic from seed
 * rows in Data, changing those rows in place as a device changes its counters, and keeps what a
 * device would print as text rows instead of printing it; BackOfficeServer holds the Data lock
 * around every call, and register must run before the server takes requests.
 */
package com.example.bbc.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.example.bbc.backoffice.Data.is;
import static com.example.bbc.backoffice.Data.text;

/**
 * Stand-ins for the devices the app talks to over the network (seed: stubs/seed/devices.json).
 * - Payment terminal web service: SendElectronicPayment / TestPaymentTerminalConnection {terminalIp, terminalId,
 *   amount}, answered for the terminal of the "PaymentTerminals" table with that id and address; each payment is
 *   kept in "ElectronicPayments" (approved up to the card's limit, with a ticket text, card type, PAN and STAN).
 * - Epson fiscal printer (first row of "FiscalPrinters"): the SOAP XML of EpsonFiscalPrinter at
 *   POST /cgi-bin/fpmate.cgi. Fiscal receipts advance its receipt number, a Z report its Z-report number;
 *   printed documents are kept as text lines in "FiscalPrinterDocuments"; queryPrinterStatus answers its
 *   5-character status (printerStatus, or fpStatus and rtType for statusType 1), directIO 3217 its serial number
 *   (responseData); resetPrinter closes an open document. Printing while a document is open is refused.
 * - Zebra label printer: the text each TCP connection sends is kept in "LabelPrinterJobs".
 */
class DeviceOperations {

    static final String FISCAL_PRINTER_PATH = "/cgi-bin/fpmate.cgi";

    static void register(BackOfficeServer server) {
        Data data = server.data;

        // ---- payment terminal web service
        server.on("TestPaymentTerminalConnection", b -> {
            JsonObject terminal = terminal(data, b);
            return new JsonPrimitive("Terminal " + text(terminal, "TerminalId") + " at " + text(terminal, "TerminalIp")
                    + ": " + text(terminal, "State"));
        });
        server.on("SendElectronicPayment", b -> {
            JsonObject terminal = terminal(data, b);
            JsonObject card = terminal.getAsJsonObject("Card");
            double amount = b.get("amount").getAsDouble();
            boolean ok = amount > 0 && amount <= card.get("Limit").getAsDouble();
            int stan = terminal.get("LastStan").getAsInt() + 1;
            terminal.addProperty("LastStan", stan);
            String message = ok ? "TRANSACTION APPROVED" : amount > 0 ? "DECLINED: OVER THE CARD LIMIT" : "DECLINED: INVALID AMOUNT";
            String stanText = String.format(Locale.ROOT, "%06d", stan);
            List<String> ticket = new ArrayList<>();
            ticket.add(text(terminal, "Merchant"));
            ticket.add("TERMINAL " + text(terminal, "TerminalId"));
            ticket.add(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
            ticket.add(ok ? "PAYMENT" : "PAYMENT NOT DONE");
            ticket.add(text(card, "Circuit"));
            ticket.add("PAN " + text(card, "Pan"));
            ticket.add("STAN " + stanText);
            ticket.add(ok ? "AUTH. CODE " + String.format(Locale.ROOT, "A%05d", stan) : "");
            ticket.add(String.format(Locale.ROOT, "AMOUNT %s %.2f", text(terminal, "Currency"), amount));
            ticket.add(message);
            JsonObject answer = new JsonObject();
            answer.addProperty("IsTransactionOK", ok);
            answer.addProperty("TransactionMessage", message);
            answer.addProperty("Ticket", String.join("\r\n", ticket));
            answer.add("CardType", card.get("CardType"));
            answer.add("PAN", card.get("Pan"));
            answer.addProperty("STAN", stanText);
            JsonObject payment = answer.deepCopy();
            payment.add("TerminalId", terminal.get("TerminalId"));
            payment.addProperty("Amount", amount);
            data.table("ElectronicPayments").add(payment);
            return answer;
        });
    }

    private static JsonObject terminal(Data data, JsonObject b) throws BackOfficeServer.Refused {
        JsonObject terminal = data.first("PaymentTerminals", t -> is(t, "TerminalId", text(b, "terminalId")));
        if (terminal == null) throw new BackOfficeServer.Refused("Unknown payment terminal " + text(b, "terminalId"));
        if (!is(terminal, "TerminalIp", text(b, "terminalIp")))
            throw new BackOfficeServer.Refused("No payment terminal answers at " + text(b, "terminalIp"));
        return terminal;
    }

    // ---- Zebra label printer

    static void labelPrinter(Data data, String received) {
        if (received.isEmpty()) return; // a connection test
        JsonObject job = new JsonObject();
        job.addProperty("Received", received);
        data.table("LabelPrinterJobs").add(job);
    }

    // ---- Epson fiscal printer

    /** The printer's XML answer to one SOAP request. */
    static String fiscalPrinter(Data data, String xml) {
        JsonObject printer = data.table("FiscalPrinters").get(0).getAsJsonObject();
        Element request;
        try {
            Element body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getElementsByTagName("s:Body").item(0);
            request = firstElement(body);
        } catch (Exception e) {
            return answer(false, "PARSER_ERROR", null);
        }
        if (request == null) return answer(false, "PARSER_ERROR", null);
        String status = text(printer, "Status");
        List<String[]> info = new ArrayList<>();
        switch (request.getTagName()) {
            case "printerCommand": {
                Element command = firstElement(request);
                String name = command == null ? "" : command.getTagName();
                if (name.equals("queryPrinterStatus") && "1".equals(command.getAttribute("statusType"))) {
                    info.add(new String[]{"fpStatus", status});
                    info.add(new String[]{"rtType", text(printer, "RtType")});
                } else if (name.equals("queryPrinterStatus")) {
                    info.add(new String[]{"printerStatus", status});
                } else if (name.equals("resetPrinter")) {
                    status = status.substring(0, 3) + "10"; // document closed, registering state
                    printer.addProperty("Status", status);
                    info.add(new String[]{"printerStatus", status});
                } else if (name.equals("directIO") && command.getAttribute("command").equals("3217")) {
                    info.add(new String[]{"responseCommand", "3217"});
                    info.add(new String[]{"responseData", "01" + text(printer, "Number") + text(printer, "ModelCode") + text(printer, "Manufacturer")});
                } else {
                    return answer(false, "UNKNOWN_COMMAND", null);
                }
                break;
            }
            case "printerFiscalReceipt":
            case "printerNonFiscal": {
                if (status.charAt(3) != '1') return answer(false, "DOCUMENT_OPEN", null);
                boolean fiscal = request.getTagName().equals("printerFiscalReceipt");
                JsonObject document = new JsonObject();
                document.addProperty("Kind", fiscal ? "FiscalReceipt" : "NonFiscal");
                JsonArray lines = new JsonArray();
                double paid = 0;
                NodeList elements = request.getElementsByTagName("*");
                for (int i = 0; i < elements.getLength(); i++) {
                    Element e = (Element) elements.item(i);
                    String line = printedLine(e);
                    if (line != null) lines.add(line);
                    if (e.getTagName().equals("printRecTotal") && e.hasAttribute("payment"))
                        paid += amount(e.getAttribute("payment"));
                }
                if (fiscal) {
                    int receipt = printer.get("FiscalReceiptNumber").getAsInt() + 1;
                    printer.addProperty("FiscalReceiptNumber", receipt);
                    lines.add(String.format(Locale.ROOT, "FISCAL RECEIPT %04d-%04d  %s", printer.get("ZReportNumber").getAsInt(), receipt, serialNumber(printer)));
                    document.addProperty("FiscalReceiptNumber", receipt);
                    document.add("ZReportNumber", printer.get("ZReportNumber"));
                    info.add(new String[]{"printerStatus", status});
                    info.add(new String[]{"fiscalReceiptNumber", String.valueOf(receipt)});
                    info.add(new String[]{"fiscalReceiptAmount", String.format(Locale.ITALY, "%.2f", paid)});
                    info.add(new String[]{"fiscalReceiptDate", new SimpleDateFormat("d/M/yyyy").format(new Date())});
                    info.add(new String[]{"fiscalReceiptTime", new SimpleDateFormat("HH:mm").format(new Date())});
                    info.add(new String[]{"zRepNumber", printer.get("ZReportNumber").getAsString()});
                } else {
                    info.add(new String[]{"printerStatus", status});
                }
                document.add("Lines", lines);
                data.table("FiscalPrinterDocuments").add(document);
                break;
            }
            case "printerFiscalReport": {
                if (request.getElementsByTagName("printZReport").getLength() > 0) {
                    printer.addProperty("ZReportNumber", printer.get("ZReportNumber").getAsInt() + 1);
                    printer.addProperty("FiscalReceiptNumber", 0);
                }
                info.add(new String[]{"printerStatus", status});
                info.add(new String[]{"zRepNumber", printer.get("ZReportNumber").getAsString()});
                break;
            }
            default:
                return answer(false, "UNKNOWN_COMMAND", null);
        }
        return answer(true, "", info);
    }

    // the text a print element puts on paper (null: it prints nothing)
    private static String printedLine(Element e) {
        switch (e.getTagName()) {
            case "printRecItem":
                return e.getAttribute("description") + "  " + e.getAttribute("quantity") + " x " + e.getAttribute("unitPrice");
            case "printRecRefund":
                return "REFUND " + e.getAttribute("description") + "  " + e.getAttribute("quantity") + " x " + e.getAttribute("unitPrice");
            case "printRecItemAdjustment":
            case "printRecSubtotalAdjustment":
                return "  " + e.getAttribute("description") + "  -" + e.getAttribute("amount");
            case "printRecTotal":
                return e.hasAttribute("payment") ? e.getAttribute("description") + "  " + e.getAttribute("payment") : null;
            case "printRecMessage":
                return e.getAttribute("message");
            case "printNormal":
                return e.getAttribute("data");
            case "printBarCode":
                return "[" + e.getAttribute("codeType") + " " + e.getAttribute("code") + "]";
            default:
                return null;
        }
    }

    private static String serialNumber(JsonObject printer) {
        return text(printer, "Manufacturer") + text(printer, "RtType") + text(printer, "ModelCode") + text(printer, "Number");
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Element firstElement(Node parent) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String answer(boolean success, String code, List<String[]> info) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soapenv:Body>\n");
        xml.append("<response success=\"").append(success).append("\" code=\"").append(code).append("\" status=\"").append(success ? 2 : 0).append("\">\n");
        if (info != null) {
            xml.append("<addInfo>\n<elementList>");
            for (int i = 0; i < info.size(); i++) xml.append(i == 0 ? "" : ",").append(info.get(i)[0]);
            xml.append("</elementList>\n");
            for (String[] element : info) xml.append('<').append(element[0]).append('>').append(element[1]).append("</").append(element[0]).append(">\n");
            xml.append("</addInfo>\n");
        }
        return xml.append("</response>\n</soapenv:Body>\n</soapenv:Envelope>\n").toString();
    }
}
