package com.ixtato.innossbyopesept;

public class Audio587196 extends Audio587199 { }
