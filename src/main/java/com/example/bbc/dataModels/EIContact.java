/*
 * Nested contact record whose string fields all start empty, with SDI, anag and its domFisc built
 * eagerly so no level is null on a new instance.
 */
package com.example.bbc.dataModels;

public class EIContact {
    public Sdi SDI = new Sdi();

    public Anag anag = new Anag();

    public String dtGenQr = "";


    public class Sdi {
        public String cod = "";
        public String pec = "";
    }

    public class Anag {
        public String cf = "";
        public String naz = "";
        public String denom = "";
        public String piva = "";
        public DomFisc domFisc = new DomFisc();

        public class DomFisc {
            public String ind = "";
            public String cap = "";
            public String com = "";
            public String prov = "";
            public String naz = "";

        }
    }
}
