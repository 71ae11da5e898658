package kd.sit.sitbs.formplugin.web.welfare;
public class CoanddimRefEdit {}
