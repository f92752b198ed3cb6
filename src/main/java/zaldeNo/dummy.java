package zaldeNo;

// placeholder class for the package
public class dummy {

}
